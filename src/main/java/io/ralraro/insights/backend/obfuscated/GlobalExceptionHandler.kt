/*
 * Turns exceptions raised by controllers into HTTP error responses. Authorization, credential,
 * status-carrying, JSON-parsing and bean-validation errors each get their own handler and status
 * code. Every other exception falls through to a catch-all that returns a generic 500. The
 * catch-all also logs the stack trace and a dump of the request under a shared millisecond stamp,
 * so the two log entries can be matched.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.exc.MismatchedInputException
import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.converter.HttpMessageNotReadableException
import org.springframework.security.authentication.BadCredentialsException
import org.springframework.security.authorization.AuthorizationDeniedException
import org.springframework.validation.FieldError
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import java.time.LocalDateTime

@ControllerAdvice @Qualifier("ralraro.GlobalExceptionHandler")
class GlobalExceptionHandler {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Returns 403 with a fixed message, so the exception's own text never reaches the client.
     */
    @ExceptionHandler(value = [AuthorizationDeniedException::class])
    fun handleAuthorizationDenied(e: AuthorizationDeniedException): ResponseEntity<ErrorResponse> {
        val timestamp = LocalDateTime.now().toString()
        val error = ErrorResponse(
            timestamp,
            HttpStatus.FORBIDDEN.value(),
            HttpStatus.FORBIDDEN.reasonPhrase,
            "You are not authorized to perform this action"
        )
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error)
    }

    /**
     * Returns 401 with a fixed message and the BAD_CREDENTIALS code, whatever the cause of the
     * exception.
     */
    @ExceptionHandler(value = [BadCredentialsException::class])
    fun handleBadCredentials(e: BadCredentialsException): ResponseEntity<ErrorResponse> {
        val timestamp = LocalDateTime.now().toString()
        val error = ErrorResponse(
            timestamp,
            HttpStatus.UNAUTHORIZED.value(),
            HttpStatus.UNAUTHORIZED.reasonPhrase,
            "Invalid email or password",
            "BAD_CREDENTIALS"
        )
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error)
    }

    /**
     * Both the status and the message come from the exception. The message must be non-null,
     * because the !! below throws otherwise.
     */
    @ExceptionHandler(value = [HttpStatusException::class])
    fun handleHttpStatusException(e: HttpStatusException): ResponseEntity<ErrorResponse> {
        val timestamp = LocalDateTime.now().toString()
        val error = ErrorResponse(
            timestamp,
            e.status.value(),
            e.status.reasonPhrase,
            e.message!!,
        )
        return ResponseEntity.status(e.status).body(error)
    }

    /**
     * Handles request bodies that fail to parse as JSON, always with a 400. A
     * MismatchedInputException names the offending field. Any other cause exposes the exception's
     * message.
     */
    @ExceptionHandler(value = [HttpMessageNotReadableException::class])
    fun handleUnreadableMessage(e: HttpMessageNotReadableException): ResponseEntity<ErrorResponse> {
        val cause = e.cause
        val error = if (cause is MismatchedInputException) {
            // Each element of the JSON path becomes a name or an index. For example, a path of
            // field "items", index 2 and field "name" gives "items.[2].name".
            val fieldName = cause.path.joinToString(".") { reference -> referenceToString(reference) }
            ErrorResponse(
                LocalDateTime.now().toString(),
                HttpStatus.BAD_REQUEST.value(),
                "An error occurred while processing the request",
                "Invalid or missing value for field: $fieldName",
                "VALIDATION_ERROR"
            )
        } else {
            ErrorResponse(
                LocalDateTime.now().toString(),
                HttpStatus.BAD_REQUEST.value(),
                "An error occurred while processing the request",
                e.message ?: "Unknown error",
                "SERVER_ERROR"
            )
        }

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error)
    }

    /**
     * Unlike the other handlers, this one returns a plain string instead of an ErrorResponse. Each
     * failed field contributes its default message, or "<field> is invalid" when it has none, and
     * the parts are joined with ", ". With no field errors the body is empty.
     */
    @ExceptionHandler(value = [MethodArgumentNotValidException::class])
    fun handleValidationErrors(e: MethodArgumentNotValidException): ResponseEntity<String> {
        val errorMessage = e.bindingResult.fieldErrors.joinToString(", ") { fieldError: FieldError ->
            "${fieldError.defaultMessage ?: "${fieldError.field} is invalid"}"
        }

        return ResponseEntity.badRequest().body(errorMessage)
    }

    /**
     * Spring prefers the most specific matching handler, so this one only receives exceptions that
     * no handler above covers.
     */
    @ExceptionHandler(value = [Exception::class])
    fun handleGenericException(
        e: Exception,
        request: HttpServletRequest
    ): ResponseEntity<ErrorResponse> {
        // The millisecond stamp ties the stack-trace log to the request-details log. Two errors in
        // the same millisecond would share a stamp.
        val uniqueTimeStamp = System.currentTimeMillis()
        logger.error("Exception [${uniqueTimeStamp}]: ${e.javaClass.name}: ${e.message}", e)
        logRequestDetails(request, uniqueTimeStamp)

        val error = ErrorResponse(
            LocalDateTime.now().toString(),
            HttpStatus.INTERNAL_SERVER_ERROR.value(),
            "An error occurred while processing the request",
            "Something went wrong, if the issue persists, please contact support",
            "SERVER_ERROR"
        )
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error)
    }

    private fun logRequestDetails(
        request: HttpServletRequest,
        uniqueTimeStamp: Long
    ) {
        // The body stream may already have been read while the request was being handled. In that
        // case this read returns nothing and the log shows "<empty>". A failed read is logged as
        // text instead of being thrown.
        val body = try {
            val bodyStr = request.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (bodyStr.isBlank()) "<empty>" else bodyStr
        } catch (e: Exception) {
            "<unable to read body: ${e.message}"
        }

        // The servlet API may return null header names when the container denies access. That case
        // and an empty header set both log "<no headers>".
        val headers = request.headerNames?.toList()
            ?.joinToString("\n") { request.headerToString(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: "<no headers>"

        // trimMargin removes the indentation up to each leading "|". The stamp in the header line
        // matches the one in the stack-trace log.
        val requestDetails = """
            |=== REQUEST DETAILS [$uniqueTimeStamp] ===
            |URL: ${request.requestURL}
            |Method: ${request.method}
            |Headers:
            |$headers
            |Body:
            |$body
            |=======================
            """.trimMargin()

        logger.error(requestDetails)
    }

    /**
     * A field name is preferred. Otherwise a non-negative index is shown as "[i]", and a reference
     * with neither shows "[unknown]".
     */
    private fun referenceToString(reference: JsonMappingException.Reference): String {
        return reference.fieldName ?: if (reference.index >= 0) "[${reference.index}]" else "[unknown]"
    }

    /**
     * A header sent more than once is listed on one line with its values joined, for example
     * "Accept: text/html, application/json". Credential headers (authorization, cookies) are
     * logged as "<redacted>".
     */
    private fun HttpServletRequest.headerToString(headerName: String): String {
        if (headerName.lowercase() in CREDENTIAL_HEADERS) return "$headerName: <redacted>"
        val headerValue = getHeaders(headerName).toList().joinToString(", ")
        return "$headerName: $headerValue"
    }

    private companion object {
        val CREDENTIAL_HEADERS = setOf("authorization", "proxy-authorization", "cookie")
    }
}
