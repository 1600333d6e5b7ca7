/*
 * Payload for a password-reset email event, mapping the email, token and validity duration to
 * fixed JSON property names.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty
import org.joda.time.Duration

data class PasswordResetEmailData(
    @JsonProperty("email") val email: String,
    @JsonProperty("token") val token: String,
    @JsonProperty("validityDuration") val validityDuration: Duration
)
