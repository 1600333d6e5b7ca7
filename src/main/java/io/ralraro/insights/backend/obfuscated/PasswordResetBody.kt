/*
 * Holds a reset token, a new password and its confirmation from JSON; annotations on parameter,
 * field and getter fix the same key names in both directions.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class PasswordResetBody(
    @param:JsonProperty("token") @field:JsonProperty("token") @get:JsonProperty("token") val token: String,
    @param:JsonProperty("password") @field:JsonProperty("password") @get:JsonProperty("password") val password: String,
    @param:JsonProperty("confirmPassword") @field:JsonProperty("confirmPassword") @get:JsonProperty("confirmPassword") val confirmPassword: String
)
