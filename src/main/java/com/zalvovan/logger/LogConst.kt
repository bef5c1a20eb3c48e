package com.zalvovan.logger

/** Names shared by the kits' loggers. */
object LogConst {
    /** The key of a context value in a kit log, e.g. "context.playerId". */
    @JvmStatic
    fun contextKey(name: String): String = "context.$name"
}
