/*
 * Declares PyOcrMetrics as an OcrMetrics subtype with no members of its own.
 */
package com.ixroren.util

class PyOcrMetrics extends OcrMetrics
