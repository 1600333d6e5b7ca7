/*
 * Stores a six-character code tied to one user and one organization, which can later be bound to a
 * license. The init block checks the format on every construction, copies included, so each
 * instance holds a well-formed code. Redeeming goes through markAsUsed, which returns a new
 * instance instead of changing this one.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.BadRequestException
import io.ralraro.insights.backend.obfuscated.StringListConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.UniqueConstraint
import org.joda.time.DateTime

/**
 * The unique constraint lets one code value appear for several user and organization pairs, but
 * only once per pair; labels are stored in a JSON column through the converter.
 */
@Entity
@Table(name = "license_code", uniqueConstraints = [UniqueConstraint(columnNames = ["code", "user_id", "org_id"])])
data class LicenseCode(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    @Column(name = "code") val code: String,
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    val user: User,
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id", nullable = false)
    val organization: Organization,
    @Column(name = "created_at") val createdAt: DateTime = DateTime.now(),
    @Column(name = "used_at") val usedAt: DateTime? = null,
    @Column(name = "expired_at") val expiredAt: DateTime? = null,
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "license_id")
    val license: License? = null,
    @Convert(converter = StringListConverter::class)
    @Column(name = "labels", columnDefinition = "JSON") val labels: List<String> = listOf(),
) {
    companion object {
        // A valid code is exactly six characters, each an uppercase letter or a digit
        fun isValidCodeFormat(code: String): Boolean {
            // Length is checked first, so "AB12C" (five characters) fails here and "AB12CD" moves
            // on to the character check.
            if (code.length != 6) return false
            // Lowercase input such as "ab12cd" fails, since only the ranges 'A'..'Z' and '0'..'9'
            // are accepted.
            return code.all { (it in 'A'..'Z') || (it in '0'..'9') }
        }
    }

    init {
        // Because init also runs inside copy(), markAsUsed checks the code again; a bad code is
        // reported as a BadRequestException.
        if (!isValidCodeFormat(code)) throw BadRequestException("Invalid code format. Code must be exactly 6 characters (A-Z, 0-9)")
    }

    fun markAsUsed(license: License, usedAt: DateTime = DateTime.now()): LicenseCode {
        // copy keeps id, code, user, organization, createdAt, expiredAt and labels, and replaces
        // only usedAt and license.
        return copy(usedAt = usedAt, license = license)
    }
}
