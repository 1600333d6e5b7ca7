/*
 * Shapes licences and organization licence configs for API responses, each built from its domain
 * entity by a fromDomain factory.
 */
package io.ralraro.insights.backend.internal.models.dtos.license

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.UserType
import org.joda.time.DateTime
import java.util.UUID

/**
 * A licence as listed to organization members. The signed licence text is left out: only service
 * account licences may be downloaded, through the licence download endpoint.
 */
data class LicenseDTO(
    val id: UUID,
    val licensee: String,
    val startDate: DateTime,
    val endDate: DateTime,
    val licenseType: LicenseType,
    val userType: UserType,
    val rateLimit: Int,
    val labels: List<String>,
    val revokedAt: DateTime?,
) {
    companion object {
        /**
         * Arguments are passed by position, so reordering the constructor parameters would
         * silently swap values of the same type, such as startDate and endDate.
         */
        fun fromDomain(license: License) = LicenseDTO(
            license.id, license.licensee, license.startDate, license.endDate, license.licenseType,
            license.userType, license.rateLimit, license.labels, license.revokedAt,
        )
    }
}

/**
 * The organization's licence terms as sent to clients, with its durations flattened to
 * milliseconds.
 */
data class LicenseConfigDTO(
    val licenseType: LicenseType,
    val seatCount: Int,
    val individualRateLimit: Int,
    val ciDailyRunLimit: Int,
    val endDate: DateTime,
    val defaultLicenseValidityDurationMs: Long,
    val refreshIntervalDurationMs: Long,
    val seatCountNotificationThresholdPercentages: List<Int>,
    val ciDailyRunNotificationThresholdPercentages: List<Int>,
) {
    companion object {
        /**
         * The Joda durations become millisecond counts (a one-day duration becomes 86400000), and
         * null threshold lists become empty lists, so clients always get a list.
         */
        fun fromDomain(config: OrgLicenseConfig) = LicenseConfigDTO(
            config.licenseType, config.seatCount, config.individualRateLimit, config.ciDailyRunLimit,
            config.endDate, config.defaultLicenseValidityDuration.millis, config.refreshIntervalDuration.millis,
            config.seatCountNotificationThresholdPercentages.orEmpty(),
            config.ciDailyRunNotificationThresholdPercentages.orEmpty(),
        )
    }
}
