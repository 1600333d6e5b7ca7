/*
 * Read-only license statistics for one organization. Each method resolves the organization by id,
 * throwing `NotFoundException` with that id when it is absent, then delegates to a query on
 * `LicenseRepository`.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.WeeklyLicenseCountView
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.LicenseReportsService")
class LicenseReportService(
    private val licenseStatsRepository: LicenseRepository,
    private val organizationRepository: OrganizationRepository
) {

    fun getActiveLicenseCount(orgId: String): Long {
        val organization = organizationRepository.findById(orgId)
            .orElseThrow { NotFoundException("Organization not found: $orgId") }
        return licenseStatsRepository.countLicenses(organization)
    }

    /**
     * The caller supplies `asOf`, so weekly counts can be taken for any reference time.
     */
    fun getWeeklyLicenseCounts(orgId: String, asOf: DateTime): List<WeeklyLicenseCountView> {
        val organization = organizationRepository.findById(orgId).orElseThrow { NotFoundException("Organization not found: $orgId") }
        return licenseStatsRepository.findWeeklyLicenseCounts(organization, asOf)
    }

    fun getActiveLicenses(orgId: String): List<License> {
        val organization = organizationRepository.findById(orgId)
            .orElseThrow { NotFoundException("Organization not found: $orgId") }
        // The current time is read here, so the result can change between calls even without new
        // data.
        val now = DateTime.now()
        return licenseStatsRepository.findLatestActiveLicenses(organization, now)
    }

    fun getExpiredLicenses(orgId: String): List<License> {
        val organization  = organizationRepository.findById(orgId)
            .orElseThrow { NotFoundException("Organization not found: $orgId") }
        val now = DateTime.now()
        // The repository query covers both expired and revoked licenses, measured against the
        // current time.
        return licenseStatsRepository.findExpiredOrRevokedLicenses(organization, now)
    }
}
