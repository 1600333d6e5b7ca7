/*
 * Email and password bodies for the login and registration requests.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

data class LoginRequest(val email: String, val password: String)

data class RegisterRequest(val email: String, val password: String)
