/*
 * Adapts a user record to Spring Security's UserDetails, using the email as the username and
 * returning the stored password. Jackson annotations control serialization: password and
 * authorities are excluded, and the other fields keep their given names.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

class InsightsUserDetails(
    @JsonProperty("id") val id: String,
    @JsonProperty("email") val email: String,
    @JsonIgnore private val password: String?,
    @JsonProperty("organizations") val organizations: List<OrgInfo>,
    @JsonProperty("role") val role: Role,
    @JsonProperty("orgId") val orgId: String?,
    @JsonProperty("isSuperAdmin") val isSuperAdmin: Boolean,
    @JsonProperty("isOrganisationAdmin") val isOrganisationAdmin: Boolean,
    @JsonProperty("isViaSSO") val isViaSSO: Boolean,
) : UserDetails {
    @JsonIgnore
    override fun getAuthorities(): Collection<GrantedAuthority> = emptyList()

    override fun getPassword(): String? = password

    override fun getUsername(): String = email
}
