/*
 * Carries a password and its repeated entry, bound from JSON fields of the same names.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

class PasswordConfirmation(
    @JsonProperty("password") val password: String,
    @JsonProperty("confirmPassword") val confirmPassword: String
)
