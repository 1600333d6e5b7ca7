/*
 * Stores an organization's licensing policy as a persisted entity and turns it into licenses and
 * usage-threshold answers. All three createLicense variants build a LicenseProperties through
 * buildLicenseProperties, which adds the org's license type, a rate limit chosen by user type, and
 * the organization, and then pass it to the generator. The first two cap the license end at the
 * org's endDate, and the service-account variant uses endDate directly. The breach checks compare
 * usage with seatCount or ciDailyRunLimit and return the highest configured percentage reached.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.IntegerListConverter
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.UserType
import io.ralraro.license.generator.Generator
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import org.joda.time.DateTime
import org.joda.time.Duration
import java.net.URL
import java.util.UUID

/**
 * The threshold lists may be null in the database, and every read goes through orEmpty, so null
 * behaves like an empty list. New rows default to an 80 percent seat threshold and no CI
 * thresholds.
 */
@Entity
@Table(name = "org_license_config")
data class OrgLicenseConfig(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long = 0,
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "organization_id", unique = true, nullable = false)
    val organization: Organization,
    @Column(name = "default_license_validity_duration_ms", nullable = false)
    var defaultLicenseValidityDuration: Duration,
    @Column(name = "refresh_interval_duration_ms", nullable = false)
    var refreshIntervalDuration: Duration,
    @Enumerated(EnumType.STRING)
    @Column(name = "license_type", nullable = false)
    var licenseType: LicenseType,
    @Column(name = "refresh_every_ms", nullable = false)
    var refreshEvery: Duration,
    @Column(name = "ci_daily_run_limit", nullable = false)
    var ciDailyRunLimit: Int,
    @Column(name = "individual_rate_limit", nullable = false)
    var individualRateLimit: Int,
    @Column(name = "license_expiry_date", nullable = false)
    var endDate: DateTime,
    @Column(name = "seats_count", nullable = false)
    val seatCount: Int,
    @Column(name = "seats_count_notification_threshold_percentages", nullable = true, columnDefinition = "JSON")
    @Convert(converter = IntegerListConverter::class)
    var seatCountNotificationThresholdPercentages: List<Int>? = listOf(80),
    @Column(name = "ci_daily_run_notification_threshold_percentages", nullable = true, columnDefinition = "JSON")
    @Convert(converter = IntegerListConverter::class)
    var ciDailyRunNotificationThresholdPercentages: List<Int>? = emptyList()
) {
    fun createLicense(startDate: DateTime, user: User, generator: Generator, userType: UserType, insightsServerURL: URL, labels: List<String>): License {
        // The end date is the earlier of start plus the default validity and the org end date.
        // With 30 days of validity and an org end 10 days after start, the license lasts 10 days.
        val license = buildLicenseProperties(user.email, startDate, minOf(startDate.plus(defaultLicenseValidityDuration), endDate), userType, insightsServerURL, user, labels)
        return license.create(generator)
    }

    fun createLicense(licenseProps: LicenseProperties, generator: Generator): License {
        // Passes the incoming id so the new license keeps the same identity, and clamps the
        // requested end date to the org end date.
        val license = buildLicenseProperties(licenseProps.licensee, licenseProps.startDate, minOf(licenseProps.endDate, endDate), licenseProps.userType, licenseProps.insightsServerURL, licenseProps.generatedBy, licenseProps.labels, licenseProps.id)
        return license.create(generator)
    }

    fun createServiceAccountLicense(startDate: DateTime, licensee: String ,labels: List<String>, user: User, generator: Generator, insightsServerURL: URL): License {
        // No default validity applies here, so the license runs until the org end date, and the
        // SERVICE_ACCOUNT type gives a rate limit of -1.
        val license = buildLicenseProperties(licensee, startDate, endDate, UserType.SERVICE_ACCOUNT, insightsServerURL, user, labels)
        return license.create(generator)
    }

    private fun rateLimit(userType: UserType): Int {
        // Only INDIVIDUAL gets the configured limit, and every other user type gets -1.
        return if (userType == UserType.INDIVIDUAL) individualRateLimit else -1
    }

    // Each call gets a fresh random id unless the caller supplies one.
    private fun buildLicenseProperties(licensee: String, startDate: DateTime, endDate: DateTime, userType: UserType, insightsServerURL: URL, generatedBy: User, labels: List<String> = emptyList(), id: UUID = UUID.randomUUID()): LicenseProperties {
        return LicenseProperties(id, licensee, startDate, endDate, licenseType, rateLimit(userType), organization, insightsServerURL, userType, generatedBy, labels)
    }

    fun expired(now: DateTime = DateTime.now()): Boolean {
        // The check is strict, so a time exactly equal to endDate is not yet expired.
        return now.isAfter(endDate)
    }

    fun breachedSeatCountThreshold(currentActiveSeatCount: Long): Int? {
        val thresholds = seatCountNotificationThresholdPercentages.orEmpty()

        if (thresholds.isEmpty()) {
            // With no thresholds, the result is 100 only once usage reaches or passes the limit.
            return if (currentActiveSeatCount >= seatCount) 100  else null
        }

        return thresholds.lastThresholdBreachedByUsage(currentActiveSeatCount, seatCount)
    }

    fun breachedCIDailyRunLimitThreshold(buildRunCount: Long): Int? {
        val thresholds = ciDailyRunNotificationThresholdPercentages.orEmpty()

        if (thresholds.isEmpty()) {
            return if (buildRunCount >= ciDailyRunLimit) 100  else null
        }

        return thresholds.lastThresholdBreachedByUsage(buildRunCount, ciDailyRunLimit)
    }

    // Highest threshold percentage that the usage has reached, or null if none
    private fun List<Int>.lastThresholdBreachedByUsage(currentUsage: Long, allowedLimit: Int): Int? {
        // Sorting in descending order makes the first match the highest threshold reached. With
        // thresholds 50 and 80 and usage 9 of 10, usage is 90 percent and the result is 80.
        return sortedByDescending { it }.firstOrNull {
            isBreached(currentUsage, allowedLimit, it)
        }
    }

    private fun isBreached(currentUsage: Long, allowedLimit: Int, thresholdPercentage: Int): Boolean {
        // Double division keeps fractions, so 9 of 10 gives 90.0. A zero limit with positive usage
        // gives Infinity, which breaches every threshold, and zero usage gives NaN, which breaches
        // none.
        val usedPercent = (currentUsage.toDouble() / allowedLimit) * 100
        return usedPercent >= thresholdPercentage
    }
}
