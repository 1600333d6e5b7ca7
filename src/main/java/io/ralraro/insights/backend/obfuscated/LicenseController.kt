/*
 * Exposes license endpoints for an organization: a code flow, renewal, bulk revocation, config
 * lookup, and issue and download of service-account licenses. In the code flow,
 * approveLicenseRequest stores a code through the license code service, and pollLicense asks the
 * same service whether that code exists and redeems it, returning the license text once redemption
 * yields one. Endpoints carrying @PreAuthorize are checked by the authenticationService bean
 * against the orgId path value before the method body runs. The approving, revoking or issuing
 * user is then loaded from the authenticated principal's id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.dtos.license.ApproveLicenseRequest
import io.ralraro.insights.backend.internal.models.dtos.license.BulkRevokeLicensesRequest
import io.ralraro.insights.backend.internal.models.dtos.license.LicenseConfigDTO
import io.ralraro.insights.backend.internal.models.dtos.license.LicenseDTO
import io.ralraro.insights.backend.internal.models.dtos.license.ServiceAccountLicenseRequest
import io.ralraro.license.core.UserType
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.util.UUID

@RestController
@Qualifier("ralraro.LicenseController")
class LicenseController(
    private val licenseService: LicenseService,
    private val licenseRequestService: LicenseCodeService,
    private val userService: UserService,
) {
    @GetMapping("/api/license/poll")
    fun pollLicense(@RequestParam("code") code: String): ResponseEntity<*> {
        // Malformed codes get 400 before any lookup, so the code service only sees codes that pass
        // LicenseCode's format check.
        if (!LicenseCode.isValidCodeFormat(code)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(mapOf("error" to "Invalid code format. Code must be exactly 6 characters (A-Z, 0-9)"))
        }

        // 202 tells the client to keep polling until the code can be redeemed
        if (!licenseRequestService.codeExists(code)) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).build<Any>()
        }

        // A code that exists can still redeem to null; that case gets the same 202 as an unknown
        // code, so the client keeps polling.
        val redeemedLicense = licenseRequestService.redeemCode(code)
        return if (redeemedLicense != null) {
            ResponseEntity.ok(mapOf("license" to redeemedLicense.licenseText))
        } else {
            ResponseEntity.status(HttpStatus.ACCEPTED).build<Any>()
        }
    }

    @PostMapping("/api/orgs/{orgId}/licenses/status/{licenseId}")
    fun refreshLicenseStatus(
        @PathVariable("orgId") orgId: String,
        @PathVariable("licenseId") licenseId: UUID,
    ): ResponseEntity<*> {
        // The renewed license goes back as raw license text under refreshedLicense, not as a DTO.
        val license = licenseService.renewLicense(orgId, licenseId)
        return ResponseEntity.ok(mapOf("refreshedLicense" to license.licenseText))
    }

    @PostMapping("/api/orgs/{orgId}/licenses/approve-request")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun approveLicenseRequest(
        @PathVariable("orgId") @P("orgId") orgId: String,
        @P("authentication") authentication: Authentication,
        @RequestBody request: ApproveLicenseRequest,
    ): ResponseEntity<*> {
        // The cast assumes the principal is an InsightsUserDetails; any other principal type makes
        // it throw ClassCastException.
        val principal = authentication.principal as InsightsUserDetails
        val user = userService.findUser(principal.id)
        // Labels are copied to a List for the service; the 202 body only confirms that the request
        // was taken, not that any license was issued.
        licenseRequestService.createLicenseCode(user, orgId, request.code, request.labels.toList())
        return ResponseEntity.accepted().body(mapOf("status" to "accepted"))
    }

    @PostMapping("/api/orgs/{orgId}/users/licenses/revoke/bulk")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun revokeLicensesBulk(
        @PathVariable("orgId") @P("orgId") orgId: String,
        @P("authentication") authentication: Authentication,
        @RequestBody request: BulkRevokeLicensesRequest,
    ): ResponseEntity<*> {
        val principal = authentication.principal as InsightsUserDetails
        val revoker = userService.findUser(principal.id)
        // The revocation time is taken once here and passed in, so all licenses in this call are
        // handed the same timestamp.
        val revokedCount = licenseService.removeLicenses(orgId, revoker, request.licenseIds, DateTime.now())
        // Both counts are returned so the caller can see a shortfall: sending three IDs when the
        // service reports 2 removed yields requested 3 and revoked 2.
        return ResponseEntity.ok(
            mapOf(
                "requested" to request.licenseIds.size,
                "revoked" to revokedCount
            )
        )
    }

    @GetMapping("/api/orgs/{orgId}/license-config")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getLicenseConfig(
        @P("authentication") authentication: Authentication,
        @PathVariable("orgId") @P("orgId") orgId: String
    ): ResponseEntity<*> {
        // A missing config gives 404 with an error body rather than an empty 200.
        val licenseConfig: OrgLicenseConfig? = licenseService.getOrgLicenseConfig2(orgId)
        return if (licenseConfig != null) {
            ResponseEntity.ok(LicenseConfigDTO.fromDomain(licenseConfig))
        } else {
            ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(mapOf("error" to "License config not found for organization"))
        }
    }

    @PostMapping("/api/orgs/{orgId}/license")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun createServiceAccountLicense(
        @P("authentication") authentication: Authentication,
        @PathVariable("orgId") @P("orgId") orgId: String,
        @RequestBody request: ServiceAccountLicenseRequest
    ): ResponseEntity<*> {
        val principal = authentication.principal as InsightsUserDetails
        val user = userService.findUser(principal.id)
        // The new service-account license is answered with 201 and its DTO, issued in the name of
        // the calling user.
        return ResponseEntity.status(HttpStatus.CREATED).body(
            LicenseDTO.fromDomain(
                licenseService.issueServiceAccountLicense(orgId, user, request.licensee, request.labels.toList())
            )
        )
    }

    @GetMapping("/api/orgs/{orgId}/licenses/{licenseId}")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun downloadLicense(
        @P("authentication") authentication: Authentication,
        @PathVariable("orgId") @P("orgId") orgId: String,
        @PathVariable("licenseId") licenseId: UUID
    ): ResponseEntity<*> {
        // The lookup is scoped by orgId as well as licenseId; a null result becomes 404 before the
        // type check.
        val license = licenseService.findLicense(orgId, licenseId)
            ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("error" to "License does not exist"))

        // Only service-account licenses are handed out as text; any other user type gets 403 even
        // when the license exists.
        if (license.userType != UserType.SERVICE_ACCOUNT) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(mapOf("error" to "Non service account licenses cannot be downloaded"))
        }
        return ResponseEntity.ok(mapOf("license" to license.licenseText))
    }
}
