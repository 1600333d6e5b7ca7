/*
 * Holds the JSON body for creating an organization from a user email and a name.
 */
package io.ralraro.insights.backend.internal.models.dtos.organization

import com.fasterxml.jackson.annotation.JsonProperty

data class OrgCreateRequestBody(
    @JsonProperty("userEmail")
    val userEmail: String,
    @JsonProperty("name")
    val name: String
)
