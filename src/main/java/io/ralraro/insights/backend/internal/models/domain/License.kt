/*
 * JPA entity for one row of the license table, whose mapped fields are also handed up to
 * LicenseProperties. It adds date checks that compare endDate and revokedAt against a reference
 * time, which defaults to now. The organization and user links load lazily, and labels are stored
 * as a JSON column through StringListConverter.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.StringListConverter
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.UserType
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.joda.time.DateTime
import org.joda.time.Duration
import java.net.URL
import java.util.UUID

/**
 * createdAt is set at construction and is not read from the database, and a null revokedAt marks
 * the license as not revoked.
 */
@Entity
@Table(name = "license")
data class License(
        @Id
        @Column(name = "id")
        override val id: UUID,

        @Column(name = "licensee")
        override val licensee: String,

        @Column(name = "start_date")
        override val startDate: DateTime,

        @Column(name = "end_date")
        override val endDate: DateTime,

        @Enumerated(EnumType.STRING)
        @Column(name = "license_type")
        override val licenseType: LicenseType,

        @Column(name = "rate_limit")
        override val rateLimit: Int,

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "org_id", nullable = false)
        override val organization: Organization,

        @Column(name = "insights_server_url")
        override val insightsServerURL: URL,

        @Enumerated(EnumType.STRING)
        @Column(name = "user_type")
        override val userType: UserType,

        @Column(name = "license_text")
        val licenseText: String,

        @Column(name = "created_at")
        val createdAt: DateTime = DateTime.now(),

        @Column(name = "revoked_at")
        val revokedAt: DateTime? = null,

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "generated_by", nullable = false)
        override val generatedBy: User,

        @Convert(converter = StringListConverter::class)
        @Column(name = "labels", columnDefinition = "JSON")
        override val labels: List<String> = emptyList(),

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "revoked_by", nullable = true)
        override val revokedBy: User? = null,
) : LicenseProperties(
    id,
    licensee,
    startDate,
    endDate,
    licenseType,
    rateLimit,
    organization,
    insightsServerURL,
    userType,
    generatedBy,
    labels,
    revokedBy,
) {
    // The boundary is inclusive, and past end dates also count. With a duration of ten days, an
    // endDate exactly ten days after referenceDate returns true, and one a second later returns
    // false.
    fun expiredOrDueToExpireIn(duration: Duration, referenceDate: DateTime = DateTime.now()): Boolean {
        val futureDate = referenceDate.plus(duration)
        return endDate.isBefore(futureDate) || endDate.isEqual(futureDate)
    }

    // Revocation is checked first, so a revoked license counts whatever its end date.
    fun expiredOrRevoked(referenceDate: DateTime = DateTime.now()): Boolean {
        return revoked() || expired(referenceDate)
    }

    // Strictly before, so an endDate equal to referenceDate is not yet expired, while
    // expiredOrDueToExpireIn with a zero duration returns true for that same instant.
    private fun expired(referenceDate: DateTime = DateTime.now()): Boolean {
        return endDate.isBefore(referenceDate)
    }

    // Only revokedAt decides this, and revokedBy is ignored.
    private fun revoked(): Boolean {
        return revokedAt != null
    }
}
