/*
 * Carries a BaseApiError as an IOException whose message is its display text.
 */
package com.obtabex.android

import java.io.IOException

class BaseApiException(
    val apiError: BaseApiError,
) : IOException(apiError.displayMessage())
