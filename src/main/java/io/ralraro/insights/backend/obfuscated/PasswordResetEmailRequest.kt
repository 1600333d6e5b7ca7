/*
 * Holds one email string, read from and written to the JSON key email.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class PasswordResetEmailRequest(
    @param:JsonProperty("email") @field:JsonProperty("email") @get:JsonProperty("email") val email: String
)
