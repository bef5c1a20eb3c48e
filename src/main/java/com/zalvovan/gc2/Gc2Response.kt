/*
 * Holds a reply's numeric error code, message and optional result data.
 */
package com.zalvovan.gc2

internal data class Gc2Response(
    val errorCode: Int,
    val errorMessage: String,
    val resultData: Gc2ResultData?,
)
