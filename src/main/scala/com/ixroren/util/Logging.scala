package com.ixroren.util

/** The project's logging mixin: Spark's, so a Transformer that mixes it in gets one logger. */
trait Logging extends org.apache.spark.internal.Logging
