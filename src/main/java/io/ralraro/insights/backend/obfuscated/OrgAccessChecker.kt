/*
 * Answers authorization questions about organizations, either for an authenticated user or for a
 * request carrying a license header. User checks read an InsightsUserDetails principal and return
 * false for any other principal type. Super admins pass each user check except
 * currentUserIsSameAs. License checks parse a "License <uuid>" header, look the license up for the
 * given org through LicenseService, and reject expired or revoked licenses.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.DEMO_ORG_ID
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.license.core.UserType

import java.util.UUID

import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service

@Service("authenticationService")
class OrgAccessChecker(
    val organizationService: OrganizationService,
    val licenseService: LicenseService
) {
    companion object headerParser {
        const val serviceAccountOrgId = "6644e71a4e593fdde479d0ef"

        /**
         * The prefix match ignores case because the header is lowercased first. UUID.fromString
         * accepts lowercase hex, and trim drops surrounding spaces. Example: "License
         * 123e4567-e89b-12d3-a456-426614174000" yields that UUID. "Bearer x" yields null, and so
         * does any remainder that makes fromString throw.
         */
        fun parseLicenseHeader(header: String?): UUID? {
            if (header == null) return null
            if (!header.lowercase().startsWith("license ")) return null
            return try {
                UUID.fromString(header.lowercase().substringAfter("license ").trim())
            } catch (e: Exception) {
                null
            }
        }
    }

    fun isSuperAdmin(authentication: Authentication): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        return principal.isSuperAdmin
    }

    /**
     * Only the principal's primary orgId is compared here, while canSeeOrgConfig accepts any entry
     * in principal.organizations.
     */
    fun canViewOrg(authentication: Authentication, orgId: String): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        // super admins can look at anything
        if (principal.isSuperAdmin)
            return true
        // we can see the details of our org
        if (principal.orgId == orgId)
            return true
        return false
    }

    /**
     * Membership alone is not enough: the principal's single role must also be ORG_ADMIN, and that
     * role is not tied to the org being checked.
     */
    fun canSeeOrgConfig(authentication: Authentication, orgId: String): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        if (principal.isSuperAdmin)
            return true
        val inOrg = principal.organizations.any { it.id == orgId }
        if (inOrg && principal.role == Role.ORG_ADMIN)
            return true
        return false
    }

    fun isDemoOrg(orgId: String): Boolean {
        // This is an exact string match against one fixed org id, so any other value returns
        // false.
        return orgId == DEMO_ORG_ID
    }

    fun canAdministerOrg(
        authentication: Authentication,
        orgId: String
    ): Boolean {
        // Administering an org uses exactly the same rule as seeing its config.
        return canSeeOrgConfig(authentication, orgId)
    }

    fun currentUserIsSameAs(
        authentication: Authentication,
        email: String
    ): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        return principal.email == email
    }

    fun validateLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        // A missing or unparsable header, or a license not found for this org, returns false
        // before expiry is checked.
        val parsedLicenseId = parseLicenseHeader(authorizationHeader) ?: return false;

        val license = licenseService.findLicense(orgId, parsedLicenseId) ?: return false
        return !license.expiredOrRevoked()
    }

    fun validateServiceAccountLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        // The fixed service-account org returns true without reading the header, even when the
        // header is null.
        if (isServiceAccountOrg(orgId)) {
            return true
        }

        val parsedLicenseId = parseLicenseHeader(authorizationHeader) ?: return false;

        val license = licenseService.findLicense(orgId, parsedLicenseId) ?: return false
        // Beyond being unexpired and unrevoked, the license must belong to a SERVICE_ACCOUNT user
        // type.
        return !license.expiredOrRevoked() && license.userType == UserType.SERVICE_ACCOUNT
    }

    private fun isServiceAccountOrg(orgId: String?): Boolean {
        return orgId == serviceAccountOrgId
    }
}
