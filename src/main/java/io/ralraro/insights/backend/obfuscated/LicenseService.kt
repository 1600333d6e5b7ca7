/*
 * Issues, renews, revokes and looks up signed licenses for organizations, storing them through the
 * license repository. New licenses are built by the organization's OrgLicenseConfig and signed
 * with a Generator made from the private key file. Issuing and renewing need that config and throw
 * PaymentRequiredException without it. acquireLicense ties the paths together: it renews a license
 * the user already holds at the given time, or issues a new one. Config updates are written
 * through the repository, and an email compares the old values with the new ones.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest
import io.ralraro.license.core.UserType
import io.ralraro.license.generator.Generator
import io.ralraro.license.generator.keyPair

import jakarta.persistence.EntityManager

import java.io.File
import java.net.URL
import java.util.UUID

import org.joda.time.DateTime
import org.joda.time.Duration
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.LicenseService")
class LicenseService(
    private val licenseRepository: LicenseRepository,
    @Value("\${ralraro.license.private-key-file}") private val privateKeyFile: File,
    @Value("\${ralraro.license.insights-server-url:http://localhost:8080}") private val insightsServerUrl: URL,
    @Value("\${ralraro.license.default-duration-days:7}") private val defaultDurationDays: Long,
    private val entityManager: EntityManager,
    private val organizationRepository: OrganizationService,
    private val licenseSettings: UserRepository,
    private val eventPublisher: ApplicationEventPublisher,
    private val configAuditor: LicenseUpdateEmailService
) {
    companion object {
        /**
         * The whole private key file is read as PEM text, so a missing or malformed file fails
         * here rather than at startup.
         */
        private fun createGenerator(service: LicenseService): Generator {
            return Generator(keyPair(privateKeyPEM = service.privateKeyFile.readText()))
        }

        private fun licenseNotFound(licenseId: UUID): NotFoundException {
            return NotFoundException("No license found with licenseId: $licenseId")
        }
    }

    /**
     * Lazy, so the key file is read only when the first license is signed, and then only once for
     * this service instance.
     */
    val generator: Generator by lazy { createGenerator(this) }

    /**
     * Renewal only begins once a license has expired or expires within these three days.
     */
    val renewalWindow: Duration = Duration.standardDays(3)

    fun saveLicense(license: License): License {
        return licenseRepository.save(license)
    }

    fun countLicenses(org: Organization): Long {
        return licenseRepository.countLicenses(org)
    }

    fun getLicense(licenseId: UUID): License {
        // Throws NotFoundException rather than returning null when the id is unknown.
        return licenseRepository.findById(licenseId).orElseThrow { licenseNotFound(licenseId) }
    }

    @Transactional
    fun renewLicense(orgId: String, licenseId: UUID, at: DateTime = DateTime.now()): License {
        // The lookup is scoped to the organization, so an id from another organization is reported
        // as not found.
        val license = licenseRepository.findByOrgAndId(orgId, licenseId) ?: throw NotFoundException("License not found")
        val orgLicenseConfig =
            license.organization.orgLicenseConfig ?: throw PaymentRequiredException("This organization does not have a ralraro license!")

        return renewIfExpiring(license, at, orgLicenseConfig)
    }

    private fun renewIfExpiring(
        license: License,
        at: DateTime,
        orgLicenseConfig: OrgLicenseConfig
    ): License {
        // Example: with at at noon on day 0, to is noon on day 3. If an overlapping license
        // already covers that span, it is returned and none is created. Otherwise the license is
        // renewed for defaultDurationDays (7 unless configured) from at. A license outside the
        // window is returned unchanged.
        return if (license.expiredOrDueToExpireIn(renewalWindow, at)) {
            val to = at.plus(renewalWindow)
            licenseRepository.findOverlappingLicense(
                license,
                now = at,
                expirationThreshold = to
            ) ?: let {
                val duration = Duration.standardDays(defaultDurationDays)
                saveLicense(orgLicenseConfig.createLicense(license.renew(duration, at), generator))
            }
        } else license
    }

    fun issueLicense(
        user: User,
        organization: Organization,
        at: DateTime = DateTime.now(),
        labels: List<String> = emptyList()
    ): License {
        val orgLicenseConfig =
            organization.orgLicenseConfig ?: throw PaymentRequiredException("This organization does not have a ralraro license!")
        // Backdates the start by ten minutes, so at 12:00 the license is valid from 11:50.
        val adjFrom = at.minusMinutes(10)
        return saveLicense(
            orgLicenseConfig.createLicense(
                startDate = adjFrom,
                user = user,
                generator = generator,
                userType = UserType.INDIVIDUAL,
                insightsServerURL = insightsServerUrl,
                labels = labels
            )
        )
    }

    @Transactional
    fun revokeLicense(orgId: String, licenseId: UUID, at: DateTime = DateTime.now()): License? {
        // An unknown id gives null here, not an exception as in renewLicense.
        val license: License = licenseRepository.findByOrgAndId(orgId, licenseId) ?: return null
        if (license.revokedAt != null) {
            throw ConflictException("License is already revoked")
        }

        // Saves a copy with the revocation time instead of changing the loaded entity in place.
        return licenseRepository.save(license.copy(revokedAt = at))
    }

    fun getOrgLicenseConfig2(orgId: String): OrgLicenseConfig? {
        return organizationRepository.getOrganization(orgId).orgLicenseConfig
    }

    @Transactional
    fun updateLicenseConfig(org: Organization, licenseConfig: UpdateLicenseConfigRequest, by: User) {
        val existingLicenseConfig = org.orgLicenseConfig
        if (existingLicenseConfig != null) {
            // The snapshot is taken before the update, so the email receives the values as they
            // were before the change.
            val from = existingLicenseConfig.copy()
            // If nothing differs, nothing is written and no email is sent.
            if(licenseConfig.isDifferentFrom(from)) {
                licenseRepository.updateOrgLicenseConfig(
                    org,
                    licenseConfig.seatCount,
                    licenseConfig.individualRateLimit,
                    licenseConfig.ciDailyRunLimit,
                    licenseConfig.endDate,
                    licenseConfig.licenseType
                )
                configAuditor.sendLicenseUpdateEmail(from, licenseConfig, by)
            }
        } else {
            throw NotFoundException("No license config found for organization ${org.name}")
        }
    }

    fun acquireLicense(user: User, licenseCode: LicenseCode, at: DateTime): License {
        // The period runs from at to at, so this finds licenses of this user and organization that
        // are valid at that instant, and only the first one is used.
        val existingLicense =
            licenseRepository.findLicensesInPeriod(user.email, licenseCode.organization, at, at).firstOrNull()

        return if (existingLicense != null)
            renewIfExpiring(
                existingLicense,
                at,
                licenseCode.organization.orgLicenseConfig!!
            )
        else
            issueLicense(
                user = user,
                organization = licenseCode.organization,
                at = at,
                labels = licenseCode.labels
            )
    }

    @Transactional
    fun removeLicenses(orgId: String, user: User, licenseIds: List<UUID>, at: DateTime = DateTime.now()): Int {
        // Returns early so an empty id list never reaches the repository.
        if (licenseIds.isEmpty()) return 0

        val aboutToBeRevokedLicenses = licenseRepository.findAllById(licenseIds).toList()
        // Individual licenses are passed on by licensee and service-account licenses by id.
        // Licenses of any other user type are in neither list.
        val individualLicenses = aboutToBeRevokedLicenses.filter { it.userType == UserType.INDIVIDUAL }.map { it.licensee }
        val serviceAccountLicenses = aboutToBeRevokedLicenses.filter { it.userType == UserType.SERVICE_ACCOUNT }.map { it.id }
        val removedLicenseCount =
            licenseRepository.revokeLicenses(orgId, user, individualLicenses, serviceAccountLicenses, at)
        // Detaches every managed entity, so later reads in this transaction load fresh rows
        // instead of copies cached before the revocation.
        entityManager.clear()
        return removedLicenseCount
    }

    fun findLicense(orgId: String, licenseId: UUID): License? {
        return licenseRepository.findByOrgAndId(orgId, licenseId)
    }

    fun issueServiceAccountLicense(
        orgId: String,
        user: User,
        serviceAccountName: String,
        labels: List<String>,
        at: DateTime = DateTime.now()
    ): License {
        val orgLicenseConfig: OrgLicenseConfig? = organizationRepository.getOrganization(orgId).orgLicenseConfig
        val config: OrgLicenseConfig = orgLicenseConfig
            ?: throw PaymentRequiredException("This organization does not have a ralraro license!")
        // Backdates the start by ten minutes, as in issueLicense.
        val adjFrom: DateTime = at.minusMinutes(10)
        val generator: Generator = generator
        return saveLicense(
            config.createServiceAccountLicense(
                adjFrom,
                serviceAccountName,
                labels,
                user,
                generator,
                insightsServerUrl
            )
        )
    }

    fun countActiveLicenses(organization: Organization, at: DateTime = DateTime.now()): Long {
        return licenseRepository.countActiveLicenses(organization, at)
    }

    fun getLicenseeName(licenseId: UUID?): String? {
        // A null id gives null, while an unknown id throws NotFoundException from getLicense.
        return licenseId?.let { getLicense(it) }?.licensee
    }
}
