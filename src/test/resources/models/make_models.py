"""Makes the tiny ONNX models the tests load (run with Debian's python3-onnx: python3 make_models.py).
Each computes its output from its input, so a job's result follows the image or tokens it gets."""
import os
import onnx
from onnx import TensorProto, helper as h

def const(name, values, dtype=TensorProto.FLOAT, dims=None):
    return h.make_node("Constant", [], [name], value=h.make_tensor(name + "_v", dtype, dims if dims is not None else [len(values)], values))

def save(folder, nodes, inputs, outputs):
    os.makedirs(folder, exist_ok=True)
    nodes = [n for n in nodes if n.op_type == "Constant"] + [n for n in nodes if n.op_type != "Constant"]
    model = h.make_model(h.make_graph(nodes, folder, inputs, outputs), opset_imports=[h.make_opsetid("", 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(folder, "model.onnx"))

# Darkness of the normalised BGR input (dark pixels are about -2, white ones about +2).
def darkness(out):
    return [h.make_node("ReduceMean", ["input"], ["mean"], axes=[1], keepdims=1),
            const("k", [-4.0], dims=[]), h.make_node("Mul", ["mean", "k"], ["scaled"]),
            h.make_node("Sigmoid", ["scaled"], [out])]

# Text detector and text cleaner: [1,3,H,W] -> [1,H/2,W/2,2], text and link scores of each 2x2 cell.
save("text_detector", darkness("dark") + [
        h.make_node("AveragePool", ["dark"], ["pooled"], kernel_shape=[2, 2], strides=[2, 2]),
        h.make_node("Concat", ["pooled", "pooled"], ["both"], axis=1),
        h.make_node("Transpose", ["both"], ["scores"], perm=[0, 2, 3, 1])],
     [h.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "H", "W"])],
     [h.make_tensor_value_info("scores", TensorProto.FLOAT, [1, "h", "w", 2])])

# Table and handwriting detectors, fixed [1,3,64,64]: box 0 is a weak box (score 0.1) of label id
# `weak`, box 1 spans the dark pixels (end exclusive), scored by the darkest pixel, label id 0.
def detector(folder, weak):
    nodes = [const("shape2", [64, 64], TensorProto.INT64), const("iota", [float(i) for i in range(64)], dims=[64]),
             const("n", [64.0], dims=[]), const("half", [0.5], dims=[]), const("onef", [1.0], dims=[]),
             const("one", [1], TensorProto.INT64), const("shape15", [1, 5], TensorProto.INT64),
             const("weakbox", [0.0, 0.0, 8.0, 8.0, 0.1], dims=[1, 5]), const("labels", [weak, 0], TensorProto.INT64)]
    nodes += darkness("dark4") + [h.make_node("Reshape", ["dark4", "shape2"], ["dark"])]
    for axis, name in ((0, "col"), (1, "row")):  # col: the darkest pixel of each column
        nodes += [h.make_node("ReduceMax", ["dark"], [name], axes=[axis], keepdims=0),
                  h.make_node("Greater", [name, "half"], [name + "_on"]),
                  h.make_node("Cast", [name + "_on"], [name + "_f"], to=TensorProto.FLOAT),
                  # first dark index: min of iota + 64 - 64 on; end: max of (iota + 1) on
                  h.make_node("Mul", [name + "_f", "n"], [name + "_off"]),
                  h.make_node("Add", ["iota", "n"], [name + "_shift"]),
                  h.make_node("Sub", [name + "_shift", name + "_off"], [name + "_t"]),
                  h.make_node("ReduceMin", [name + "_t"], [name + "_lo"], keepdims=1),
                  h.make_node("Add", ["iota", "onef"], [name + "_next"]),
                  h.make_node("Mul", [name + "_next", name + "_f"], [name + "_u"]),
                  h.make_node("ReduceMax", [name + "_u"], [name + "_hi"], keepdims=1)]
    nodes += [h.make_node("ReduceMax", ["dark"], ["score"], axes=[0, 1], keepdims=0),
              h.make_node("Reshape", ["score", "one"], ["score1"]),
              h.make_node("Concat", ["col_lo", "row_lo", "col_hi", "row_hi", "score1"], ["box"], axis=0),
              h.make_node("Reshape", ["box", "shape15"], ["box1"]),
              h.make_node("Concat", ["weakbox", "box1"], ["boxes"], axis=0),
              h.make_node("Identity", ["labels"], ["label_ids"])]
    save(folder, nodes, [h.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 64, 64])],
         [h.make_tensor_value_info("boxes", TensorProto.FLOAT, [2, 5]),
          h.make_tensor_value_info("label_ids", TensorProto.INT64, [2])])

detector("table_detector", 0)
detector("handwritten_detector", 1)

# Handwriting recognizer: grey [1,3,H,W] in 0..1 -> [80, ceil(W/8)]: per 8-pixel strip, class 41 ("O")
# when the strip holds ink, else the blank class 79.
onehot = [0.0] * 160
onehot[41 * 2] = 1.0
onehot[79 * 2 + 1] = 1.0
save("handwritten_recognizer", [
        h.make_node("ReduceMin", ["input"], ["colmin"], axes=[1, 2], keepdims=1),
        h.make_node("Neg", ["colmin"], ["negmin"]),
        h.make_node("MaxPool", ["negmin"], ["strips"], kernel_shape=[1, 8], strides=[1, 8], ceil_mode=1),
        const("flat", [1, -1], TensorProto.INT64), h.make_node("Reshape", ["strips", "flat"], ["s"]),
        const("mid", [-0.5], dims=[]), const("steep", [20.0], dims=[]),
        h.make_node("Sub", ["s", "mid"], ["s1"]), h.make_node("Mul", ["s1", "steep"], ["s2"]),
        h.make_node("Sigmoid", ["s2"], ["ink"]),  # 1 where the strip's darkest pixel is under 0.5
        const("onef", [1.0], dims=[]), h.make_node("Sub", ["onef", "ink"], ["blank"]),
        h.make_node("Concat", ["ink", "blank"], ["stack"], axis=0),
        const("classes", onehot, dims=[80, 2]),
        h.make_node("MatMul", ["classes", "stack"], ["logits"])],
     [h.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "H", "W"])],
     [h.make_tensor_value_info("logits", TensorProto.FLOAT, [80, "T"])])

# Visual NER v2: token id i scores class i % 7; the image, mask and token types are inputs too.
table = [1.0 if c == i % 7 else 0.0 for i in range(16) for c in range(7)]
save("visual_ner_v2", [
        const("table", table, dims=[16, 7]),
        h.make_node("Gather", ["table", "ids"], ["logits0"], axis=0),
        h.make_node("ReduceSum", ["mask"], ["masksum"], keepdims=0),
        const("zero", [0.0], dims=[]), h.make_node("Mul", ["masksum", "zero"], ["nothing"]),
        h.make_node("Add", ["logits0", "nothing"], ["logits"])],
     [h.make_tensor_value_info("ids", TensorProto.INT64, [1, "N"]),
      h.make_tensor_value_info("bbox", TensorProto.INT64, [1, "N", 4]),
      h.make_tensor_value_info("image", TensorProto.INT64, [1, 3, 32, 32]),
      h.make_tensor_value_info("mask", TensorProto.FLOAT, [1, "N"]),
      h.make_tensor_value_info("token_types", TensorProto.INT64, [1, "N"])],
     [h.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "N", 7])])
