/*
 * Carries a TorvenorErrorCode, and its message defaults to that code's message.
 */
package `in`.torvenor.sdk.gateway.model

import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode

class TorvenorException @JvmOverloads constructor(
    val code: TorvenorErrorCode,
    message: String = code.message
) : Exception(message)
