/*
 * Carries an invite token, who sent it and the organization name, each bound to a fixed JSON key.
 */
package io.ralraro.insights.backend.internal.models.dtos.invite

import com.fasterxml.jackson.annotation.JsonProperty

data class InviteTokenDTO(
    @JsonProperty("token")
    val token: String,
    @JsonProperty("invitedBy")
    val invitedBy: String,
    @JsonProperty("organizationName")
    val organizationName: String
)
