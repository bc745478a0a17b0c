/*
 * Reports an API failure as an IOException that carries the status code and an optional detail.
 */
package com.privavio.app.data.net

import java.io.IOException

class ApiException(
    val statusCode: Int,
    val detail: String?,
) : IOException("PrivaVio API error $statusCode: $detail")
