/*
 * Lists error categories, each paired with a fixed human-readable message text.
 */
package io.ralraro.insights.backend.obfuscated

enum class ErrorType(val message: String) {
    VALIDATION_ERROR("Validation error"),
    BAD_CREDENTIALS("Bad credentials error"),
    SERVER_ERROR("Server error"),
    NOT_FOUND("Record not found")
}
