/*
 * Enumerates authentication and authorization failure kinds, each with the default message
 * AuthException uses when none is given.
 */
package io.ralraro.insights.backend.obfuscated

enum class AuthErrorType(val message: String) {
    AUTHENTICATION_REQUIRED("Authentication required to access this resource"),
    MISSING_OR_INVALID_CSRF_TOKEN("CSRF token is missing or invalid"),
    ACCESS_DENIED("You don't have permission to access this resource")
}
