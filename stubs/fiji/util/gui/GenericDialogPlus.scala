// Stand-in for fiji-lib's GenericDialogPlus (not served by any registry reached here): the ImageJ
// dialog that every CLIJ2 operation class loads. The members CLIJ calls (addImageChoice,
// getNextImage and the rest) are ImageJ's own GenericDialog's.
package fiji.util.gui

class GenericDialogPlus(title: String) extends ij.gui.GenericDialog(title)
