/*
 * Exposes organization management over HTTP: listing and inspecting organizations, creating one,
 * editing its settings and license configuration, removing members in bulk and inviting users.
 * Handlers do little work themselves. Where needed, they resolve the acting user from the
 * principal, then delegate to OrganizationService, UserService or LicenseService and wrap the
 * result in a 200 response. Access is declared per method by @PreAuthorize expressions on the
 * authenticationService bean. SecurityContextAuthenticator is used only during creation, to
 * authenticate as the given email when no account had it beforehand.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.dtos.OrgLicense
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.BulkRemoveUsersRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.InviteUsersRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.InviteUsersResponse
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgCreateRequestBody
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetails
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetailsWithLicenseConfig
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgUpdateRequestBody
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgWithUsers
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.Organization")
class OrganizationController(
    private val organizationService: OrganizationService,
    private val securityContextAuthenticator: SecurityContextAuthenticator,
    private val userService: UserService,
    private val licenseService: LicenseService,
) {
    /**
     * Super-admin only; returns whatever listOrgLicenses produces, with no filtering by caller.
     */
    @GetMapping(value = ["/api/organizations"])
    @PreAuthorize("@authenticationService.isSuperAdmin(authentication)")
    fun listOrganizations(
        @P("authentication") authentication: Authentication,
    ): ResponseEntity<List<OrgLicense>>
    {
        val orgLicenses = organizationService.listOrgLicenses()
        return ResponseEntity.ok(orgLicenses)
    }

    /**
     * Super-admin only. The org is loaded first, then the acting user is resolved by the
     * principal's id, and both go with the request to LicenseService. The body is the fixed map
     * {"status": "updated"} whenever updateLicenseConfig returns without throwing.
     */
    @PostMapping(value = ["/api/organizations/{orgId}/license-config"])
    @PreAuthorize("@authenticationService.isSuperAdmin(authentication)")
    fun updateLicenseConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: UpdateLicenseConfigRequest,
    ): ResponseEntity<*> {
        val organization = organizationService.getOrganization(orgId)
        // The cast assumes an InsightsUserDetails principal; any other principal type throws
        // ClassCastException after getOrganization has already run.
        val userDetails = authentication.principal as InsightsUserDetails
        val currentUser = userService.findUser(userDetails.id)
        licenseService.updateLicenseConfig(organization, request, currentUser)
        return ResponseEntity.ok(mapOf("status" to "updated"))
    }

    @GetMapping(value = ["/api/organizations/{orgId}"])
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getOrganization(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
    ): ResponseEntity<OrgWithUsers> {
        val orgWithUsers = organizationService.getOrgWithUsers(orgId)
        return ResponseEntity.ok().body(orgWithUsers)
    }

    @PostMapping(value = ["/api/organizations"])
    fun createOrganization(
        @RequestBody request: OrgCreateRequestBody
    ) : ResponseEntity<OrgInfo> {
        // This lookup must run before createOrganization, which receives the same email; done
        // afterward, it would see state that creation may have changed and could no longer tell
        // whether the account existed before the request.
        val existingUser = userService.getUserByEmail(request.userEmail)
        val orgInfo = organizationService.createOrganization(request.name, request.userEmail)

        // Only an email with no prior account leads to authenticateAs; a request naming an
        // existing user creates the org but leaves the security context untouched.
        if (existingUser == null) {
            securityContextAuthenticator.authenticateAs(request.userEmail)
        }

        return ResponseEntity.ok().body(orgInfo)
    }

    /**
     * Guarded by canViewOrg rather than canSeeOrgConfig, and converts the entity to OrgDetails
     * with toOrgDetails here in the controller.
     */
    @GetMapping(value = ["/api/organizations/{orgId}/details"])
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getOrganizationDetails(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
    ): ResponseEntity<OrgDetails> {
        val organization = organizationService.getOrganization(orgId)
        return ResponseEntity.ok().body(organization.toOrgDetails())
    }

    @GetMapping(value = ["/api/organizations/{orgId}/details-with-license-config"])
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getOrganizationDetailsWithLicenseConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
    ): ResponseEntity<OrgDetailsWithLicenseConfig> {
        // Shares the canSeeOrgConfig check with getOrganization but returns the service's
        // details-with-license-config view instead of users.
        return ResponseEntity.ok().body(organizationService.getOrgDetailsWithLicenseConfig(orgId))
    }

    /**
     * Requires canAdministerOrg; the reply is the OrgDetailsWithLicenseConfig that
     * updateOrganization returns after applying the request.
     */
    @PostMapping(value = ["/api/organizations/{orgId}"])
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun updateOrganization(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: OrgUpdateRequestBody,
    ): ResponseEntity<OrgDetailsWithLicenseConfig> {
        return ResponseEntity.ok(organizationService.updateOrganization(orgId, request))
    }

    @PostMapping(value = ["/api/organizations/{orgId}/users/remove/bulk"])
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun removeUsersBulk(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: BulkRemoveUsersRequest
    ): ResponseEntity<*> {
        val removed = organizationService.removeUsers(orgId, request.userIds)
        // requested is the size of userIds as sent, duplicates included, and does not depend on
        // the outcome; removed is whatever removeUsers reports. For example, sending 3 ids always
        // gives requested 3.
        return ResponseEntity.ok(mapOf("requested" to request.userIds.size, "removed" to removed))
    }

    @PostMapping(value = ["/api/organizations/{orgId}/invite"])
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun inviteUsers(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: InviteUsersRequest
    ): ResponseEntity<InviteUsersResponse> {
        val userDetails = authentication.principal as InsightsUserDetails
        // The acting user is resolved by email here, unlike updateLicenseConfig, which uses the
        // principal's id. If no account matches, IllegalStateException is thrown before
        // inviteUsers runs, so no invites are attempted.
        val currentUser = userService.getUserByEmail(userDetails.email)
            ?: throw IllegalStateException("Current user not found: ${userDetails.email}")

        val results = userService.inviteUsers(orgId, request.emails, currentUser)
        // The status tallies merge ALREADY_IN_ORG and EMAIL_IN_USE into alreadyInOrg. Results
        // INVITED, EMAIL_IN_USE, FAILED, INVITED give invited 2, alreadyInOrg 1, failed 1. A
        // status other than these four is counted in none of the totals.
        val invited = results.values.count { it == UserService.InviteStatus.INVITED }
        val alreadyPresent = results.values.count { it == UserService.InviteStatus.ALREADY_IN_ORG || it == UserService.InviteStatus.EMAIL_IN_USE }
        val failed = results.values.count { it == UserService.InviteStatus.FAILED }

        return ResponseEntity.ok(InviteUsersResponse(invited = invited, alreadyInOrg = alreadyPresent, failed = failed))
    }
}
