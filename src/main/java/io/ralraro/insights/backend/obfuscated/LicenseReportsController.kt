/*
 * Provides read-only license reports for one organization under /api/org/{orgId}/licenses: an
 * active count, weekly counts, and lists of active and expired licenses. Each endpoint first
 * passes the canSeeOrgConfig check on the authentication and orgId, then delegates to the report
 * service. The list endpoints convert each domain license to a LicenseDTO.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.WeeklyLicenseCountView
import io.ralraro.insights.backend.internal.models.dtos.license.LicenseDTO
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.time.Duration
import java.time.Instant
import java.util.Date

@RestController
@RequestMapping("/api/org/{orgId}/licenses")
@Qualifier("ralraro.LicenseReportsController")
class LicenseReportsController(
    private val licenseReportService: LicenseReportService,
) {
    @GetMapping("/total")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getTotalLicenses(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): Map<String, Long> {
        // The count is wrapped under the key total, so the body is a JSON object such as {"total":
        // 42}.
        return mapOf(
            "total" to licenseReportService.getActiveLicenseCount(orgId),
        )
    }

    /**
     * since is read as an ISO calendar date, and its Kotlin default is computed per call as 365
     * days before the current instant.
     */
    @GetMapping("/weekly")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getWeeklyLicenseCounts(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestParam("since") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) since: Date = Date.from(
            Instant.now().minus(
            Duration.ofDays(365L)
            )
        ),
    ): List<WeeklyLicenseCountView> {
        // The java.util.Date is wrapped in a Joda DateTime, the type the report service takes.
        return licenseReportService.getWeeklyLicenseCounts(orgId, DateTime(since));
    }

    @GetMapping("/active")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getActiveLicenses(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): List<LicenseDTO> {
        // Active licenses are mapped one by one into DTOs; an empty result gives an empty JSON
        // array.
        return licenseReportService.getActiveLicenses(orgId).map { license -> LicenseDTO.fromDomain(license) }
    }

    @GetMapping("/inactive")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getInactiveLicenses(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): List<LicenseDTO> {
        // The inactive endpoint lists what the service returns as expired licenses.
        return licenseReportService.getExpiredLicenses(orgId).map { license -> LicenseDTO.fromDomain(license) }
    }
}
