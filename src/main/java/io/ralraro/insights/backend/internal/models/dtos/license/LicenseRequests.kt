/*
 * Request bodies for approving, revoking and creating service account licences, and for changing
 * an organization's licence config.
 */
package io.ralraro.insights.backend.internal.models.dtos.license

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.license.core.LicenseType
import org.joda.time.DateTime
import java.util.UUID

data class ApproveLicenseRequest(
    val code: String,
    val labels: List<String> = emptyList(),
)

data class BulkRevokeLicensesRequest(
    val licenseIds: List<UUID>,
)

data class ServiceAccountLicenseRequest(
    val licensee: String,
    val labels: List<String> = emptyList(),
)

data class UpdateLicenseConfigRequest(
    val seatCount: Int,
    val individualRateLimit: Int,
    val ciDailyRunLimit: Int,
    val endDate: DateTime,
    val licenseType: LicenseType,
) {
    /**
     * True when any field differs from the stored config; endDate is compared with isEqual, so the
     * same instant given in another time zone counts as unchanged.
     */
    fun isDifferentFrom(config: OrgLicenseConfig): Boolean =
        seatCount != config.seatCount ||
            individualRateLimit != config.individualRateLimit ||
            ciDailyRunLimit != config.ciDailyRunLimit ||
            !endDate.isEqual(config.endDate) ||
            licenseType != config.licenseType
}
