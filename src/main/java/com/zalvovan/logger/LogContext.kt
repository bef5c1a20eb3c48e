package com.zalvovan.logger

/** The kit that a logger writes for. */
data class LogContext(val kitName: String, val kitVersion: String)
