/*
 * Holds the fields of a license and turns them into an encoded License. toV3License maps the
 * fields into the LicenseV3 form, and create passes that to the Generator and wraps the result
 * together with the same fields. renew builds a new set of properties with a fresh id and a new
 * validity window, and one overload also encodes it at once. No method changes the receiver; each
 * returns a new object.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.NoArgs
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import io.ralraro.license.generator.Generator
import java.net.URL
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.Duration

@NoArgs
open class LicenseProperties(
    open val id: UUID,
    open val licensee: String,
    open val startDate: DateTime,
    open val endDate: DateTime,
    open val licenseType: LicenseType,
    open val rateLimit: Int,
    open val organization: Organization,
    open val insightsServerURL: URL,
    open val userType: UserType,
    open val generatedBy: User,
    open val labels: List<String> = listOf(),
    open val revokedBy: User? = null,
) {
    fun toV3License(): LicenseV3 {
        return LicenseV3(
            this.licensee,
            this.startDate,
            Duration(this.startDate, this.endDate),
            this.licenseType,
            this.rateLimit,
            this.organization.id,
            this.insightsServerURL,
            this.id,
            this.userType
        )
    }

    fun create(generator: Generator): License {
        // The Generator's output is kept in the License next to the plain fields it was built
        // from.
        val encodedLicense = generator.generate(this.toV3License())
        return License(
            this.id,
            this.licensee,
            this.startDate,
            this.endDate,
            this.licenseType,
            this.rateLimit,
            this.organization,
            this.insightsServerURL,
            this.userType,
            encodedLicense,
            generatedBy = this.generatedBy,
            labels = this.labels,
        )
    }

    fun renew(licenseDuration: Duration, generator: Generator, startDate: DateTime = DateTime.now()): LicenseProperties {
        // The result of create is a License, and it is returned through the LicenseProperties
        // return type.
        return this.renew(licenseDuration, startDate).create(generator)
    }

    fun renew(renewalPeriod: Duration, startDate: DateTime = DateTime.now()): LicenseProperties {
        // A new random UUID makes the renewal a separate license; the old id is not reused.
        val id = UUID.randomUUID()
        // The old start and end are ignored: renewing now with a 365-day period ends 365 days
        // after now.
        val endDate = startDate.plus(renewalPeriod)

        // revokedBy is not passed, so the renewal gets the default null even when the source
        // license was revoked.
        return LicenseProperties(
            id = id,
            licensee = this.licensee,
            startDate = startDate,
            endDate = endDate,
            licenseType = this.licenseType,
            rateLimit = this.rateLimit,
            organization = this.organization,
            insightsServerURL = this.insightsServerURL,
            userType = this.userType,
            generatedBy = this.generatedBy,
            labels = this.labels,
        )
    }
}
