package com.ixroren.util

/** Base of the metrics helpers handed to the Python API (PyOcrMetrics). */
class OcrMetrics
