/*
 * Unchecked auth failure whose message defaults to its error type's text.
 */
package io.ralraro.insights.backend.obfuscated

open class AuthException(
    val errorType: AuthErrorType,
    message: String = errorType.message,
    cause: Throwable? = null
) : RuntimeException(message, cause)
