/*
 * Builds uniform error payloads for security failures. Each companion factory picks an HTTP status
 * and uses its reason phrase as `error`. It takes the exception's message, or a fixed fallback
 * when that is null. It also sets an `errorCode` that callers can match on instead of parsing the
 * message text.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.AuthException
import java.time.LocalDateTime
import org.springframework.http.HttpStatus
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.AuthenticationException
import org.springframework.security.web.csrf.CsrfException

data class ErrorResponse(
    val timestamp: String = LocalDateTime.now().toString(),
    val status: Int,
    val error: String,
    val message: String,
    val errorCode: String = "",
) {

    companion object {

        fun fromInsightsSecurityException(exception: AuthException): ErrorResponse {
            val status = HttpStatus.UNAUTHORIZED

            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "Security error",
                errorCode = exception.errorType.name
            )
        }

        fun fromAuthException(exception: AuthenticationException): ErrorResponse {
            val status = HttpStatus.UNAUTHORIZED

            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "Authentication required to access this resource",
                errorCode = "AUTHENTICATION_REQUIRED"
            )
        }

        fun fromAccessDeniedException(exception: AccessDeniedException): ErrorResponse {
            val status = HttpStatus.FORBIDDEN

            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "You don't have permission to access this resource",
                errorCode = "ACCESS_DENIED"
            )
        }

        fun fromMissingOrInvalidCsrfToken(exception: CsrfException): ErrorResponse {
            // A CSRF failure is reported with 401, the same as authentication failures, while
            // access denial uses 403.
            val status = HttpStatus.UNAUTHORIZED

            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "CSRF token is missing or invalid",
                errorCode = "MISSING_OR_INVALID_CSRF_TOKEN"
            )
        }
    }
}
