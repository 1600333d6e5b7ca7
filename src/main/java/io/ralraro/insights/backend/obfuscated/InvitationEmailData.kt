/*
 * Holds an organization invitation's token, recipient, inviter and validity as a value Jackson
 * builds from JSON; the invitedByEmail field lands in invitedBy.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty
import org.joda.time.Duration

data class InvitationEmailData(
    @param:JsonProperty("tokenId") val tokenId: String,
    @param:JsonProperty("email") val email: String,
    @param:JsonProperty("organizationName") val organizationName: String,
    @param:JsonProperty("token") val token: String,
    @param:JsonProperty("invitedByEmail") val invitedBy: String,
    @param:JsonProperty("validityDuration") val validityDuration: Duration
)
