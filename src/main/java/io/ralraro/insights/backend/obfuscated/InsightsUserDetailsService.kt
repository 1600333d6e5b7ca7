/*
 * Loads users for Spring Security by email. It builds `InsightsUserDetails` that carry role flags,
 * the organizations the user may see, and whether SAML is configured for the email's domain.
 * `loadUserByUsername` finds the user, derives the domain and looks up the organization for that
 * domain. It then picks the visible organizations by role and hands everything to the companion
 * factory.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.InsightsUserDetailsService")
class InsightsUserDetailsService(
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository,
) : UserDetailsService {
    companion object InsightsUserDetailsFactory {
        /**
         * `isOrganisationAdmin` is derived from the role equalling `ORG_ADMIN`, while `isSuperAdmin` is
         * copied from the user's own flag. The organization list defaults to empty.
         */
        fun createUserDetails(
            user: User,
            organizations: List<OrgInfo> = emptyList(),
            samlConfigured: Boolean
        ): InsightsUserDetails {
            return InsightsUserDetails(
                id = user.id,
                email = user.email,
                password = user.password,
                organizations = organizations,
                role = user.role,
                orgId = user.getOrgId(),
                isSuperAdmin = user.isSuperAdmin(),
                isOrganisationAdmin = user.role == Role.ORG_ADMIN,
                isViaSSO = samlConfigured,
            )
        }
    }

    @Transactional(readOnly = true)
    override fun loadUserByUsername(email: String): UserDetails {
        // An unknown email throws `NotFoundException`.
        val user = userRepository.findByEmailWithOrganization(email) ?: throw NotFoundException("User not found with email: $email")
        // `substringAfter` returns the whole string when there is no "@", so "bob" yields the
        // domain "bob".
        val emailDomain = email.substringAfter("@")
        val organization = organizationRepository.findByEmailDomain(emailDomain)
        // SAML counts as configured only when some organization matches the email domain and has a
        // SAML config. This goes by domain, not by the user's own organization.
        val samlConfigured = organization != null && organization.getSAMLConfig() != null

        // Super admins see every organization, other users only their own
        val eligibleOrganizations = if (user.role == Role.SUPER_ADMIN) {
            organizationRepository.findAll().map { org -> org.toOrgInfo() }
        } else {
            // `listOfNotNull` yields an empty list for a user without an organization.
            listOfNotNull(user.organization).map { org -> org.toOrgInfo() }
        }
        return InsightsUserDetailsFactory.createUserDetails(user, eligibleOrganizations, samlConfigured)
    }
}
