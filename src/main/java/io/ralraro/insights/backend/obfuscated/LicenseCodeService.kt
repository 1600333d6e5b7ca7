/*
 * Manages license codes. It creates them for organizations whose license config is present and not
 * expired, redeems unused codes into licenses, answers lookups, and expires unused codes in bulk.
 * `redeemCode` runs its lookup, license acquisition and save in a single transaction.
 * `createLicenseCode` does the same with its checks and insert.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.LicenseCodeService")
class LicenseCodeService(
    private val licenseCodeRepository: LicenseCodeRepository,
    private val licenseIssuer: LicenseService,
    private val organizationRepository: OrganizationRepository,
) {
    @Transactional
    fun redeemCode(code: String, licenseStartTime: DateTime = DateTime.now()): License? {
        val licenseCode: LicenseCode = licenseCodeRepository.findUnusedByCode(code) ?: return null
        val user = licenseCode.user
        val license = licenseIssuer.acquireLicense(user, licenseCode, licenseStartTime)

        // The value returned by `markAsUsed` is what gets saved, so the code is recorded as used
        // together with the license it produced.
        val updatedLicenseCode = licenseCode.markAsUsed(license, licenseStartTime)

        licenseCodeRepository.save(updatedLicenseCode)

        return license
    }

    /**
     * Returns true only for unused codes. A code that has been redeemed reports false.
     */
    fun codeExists(code: String): Boolean {
        return licenseCodeRepository.findUnusedByCode(code) != null
    }

    fun findCodesByUser(user: User): List<LicenseCode> {
        return licenseCodeRepository.findByUser(user)
    }

    @Transactional
    fun createLicenseCode(
        user: User,
        orgId: String,
        code: String,
        tags: List<String> = emptyList(),
        startTime: DateTime = DateTime.now()
    ): LicenseCode? {
        val organization: Organization = organizationRepository.findById(orgId).orElseThrow { NotFoundException("Organization not found") }
        // Duplicates are checked per code, user and organization, so the same code string for a
        // different user passes this check.
        if (licenseCodeRepository.findByCodeUserAndOrganization(code, user, organization) != null) {
            throw ForbiddenException("Code has already been used!")
        }

        val orgLicenseConfig = organization.orgLicenseConfig
        // A missing or expired organization config gives `PaymentRequiredException`. Because this
        // check runs after the duplicate check, a duplicate code reports `ForbiddenException`
        // first.
        if (orgLicenseConfig == null || orgLicenseConfig.expired()) {
            throw PaymentRequiredException("This organization does not have a ralraro license!")
        }

        return licenseCodeRepository.save(
            LicenseCode(
                code = code,
                user = user,
                organization = organization,
                createdAt = startTime,
                labels = tags
            )
        )
    }

    @Transactional
    fun deleteExpiredCodes(expirationTime: DateTime) {
        // Delegates to `expireUnusedCodes` with the caller's cutoff time.
        licenseCodeRepository.expireUnusedCodes(expirationTime)
    }
}
