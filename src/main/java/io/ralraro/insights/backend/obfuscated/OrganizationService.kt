/*
 * Manages organizations. It creates them with a default license configuration and the creator as a
 * member, updates their names, thresholds and seat-notification settings, attaches users and
 * renders organizations as several DTOs. Id-based reads and updates go through getOrganization,
 * which throws NotFoundException on a miss. Name clashes surface as ConflictException. The user
 * repository finds and saves members and also reassigns license seats.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.OrgLicense
import io.ralraro.insights.backend.internal.models.dtos.license.LicenseConfigDTO
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetailsWithLicenseConfig
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgUpdateRequestBody
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgWithUsers
import io.ralraro.license.core.LicenseType
import java.time.Instant
import org.joda.time.DateTime
import org.joda.time.Duration
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.OrganizationService")
class OrganizationService(
    private val organizationRepository: OrganizationRepository,
    private val userRepository: UserRepository,
    private val licenseConfigRepository: OrgLicenseConfigRepository,
) {
    @Transactional
    fun createOrganization(name: String, adminEmail: String): OrgInfo {
        // The admin must exist before any check or write happens, otherwise NotFoundException
        // names the email.
        val adminUser = userRepository.findByEmail(adminEmail) ?: throw NotFoundException("No user found with email: $adminEmail")

        // The name check comes before the save, so a duplicate name raises ConflictException and
        // nothing is persisted.
        if(organizationRepository.findByName(name) != null) {
            throw ConflictException("Organization name is already in use")
        }

        val savedOrg = organizationRepository.save(buildOrganization(name, adminUser))
        // Only a plain USER is promoted to ORG_ADMIN, and any other role is kept. The new role is
        // persisted when addUserToOrganization saves the user.
        if (adminUser.role == Role.USER) {
            adminUser.role = Role.ORG_ADMIN
        }

        addUserToOrganization(adminUser, savedOrg)
        return savedOrg.toOrgInfo()
    }

    /**
     * Builds an unsaved organization owned by the creator's id, with a license config that points
     * back to it. The config is of the enterprise type, with 365-day default license validity,
     * a 1-day refresh interval, an end date 30 days from now, 5 seats and a single 70 percent
     * seat-count threshold.
     */
    private fun buildOrganization(name: String, creator: User): Organization {
        val organization = Organization(
            name = name,
            createdBy = creator.id
        )

        organization.orgLicenseConfig = OrgLicenseConfig(
            organization = organization,
            defaultLicenseValidityDuration = Duration.standardDays(365),
            refreshIntervalDuration = Duration.standardDays(1),
            licenseType = LicenseType.ENTERPRISE,
            refreshEvery = Duration.standardDays(3),
            ciDailyRunLimit = 10,
            individualRateLimit = 100,
            endDate = DateTime.now().plusDays(30),
            seatCountNotificationThresholdPercentages = listOf(70),
            seatCount = 5,
        )
        return organization
    }

    @Transactional(rollbackFor = [Exception::class])
    fun updateOrganization(organizationId: String, orgUpdateRequestBody: OrgUpdateRequestBody): OrgDetailsWithLicenseConfig {
        val organization = getOrganization(organizationId)
        // The safe call skips the seat thresholds when there is no license config, but the name
        // and coverage thresholds are still applied.
        organization.orgLicenseConfig?.seatCountNotificationThresholdPercentages = orgUpdateRequestBody.seatCountUsageThresholdPercentages
        organization.name = orgUpdateRequestBody.name
        organization.minCoverageThreshold = orgUpdateRequestBody.minCoverageThreshold
        organization.maxMissedEndpointsThreshold = orgUpdateRequestBody.maxMissedEndpointsThreshold
        organization.updatedTs = Instant.now()
        organization.orgLicenseConfig.let { organization.orgLicenseConfig = it }

        // A duplicate name is detected when the flush of the saves raises
        // DataIntegrityViolationException. Any such exception is reported as a name conflict.
        try {
            organizationRepository.save(organization)
            // The license config is saved after the organization, and only when one is present.
            organization.orgLicenseConfig?.let {
                licenseConfigRepository.save(it)
            }
            organizationRepository.flush()
            return organization.toOrgDetailsWithLicenseConfig()
        } catch (ex: DataIntegrityViolationException) {
            throw ConflictException("Organization name ${orgUpdateRequestBody.name} is already in use")
        }
    }

    @Transactional
    fun addUserToOrganization(user: User, organization: Organization): User {
        organization.addUser(user)
        userRepository.save(user)
        organizationRepository.save(organization)
        return user
    }

    fun getOrgWithUsers(id: String): OrgWithUsers = getOrganization(id).toOrgWithUsers()

    fun getOrgDetailsWithLicenseConfig(id: String): OrgDetailsWithLicenseConfig = getOrganization(id).toOrgDetailsWithLicenseConfig()

    fun getOrganizationByEmailDomain(emailDomain: String): Organization {
        return organizationRepository.findByEmailDomain(emailDomain) ?: throw NotFoundException("No organization found with email domain: $emailDomain")
    }

    fun listOrgInfo(): List<OrgInfo> {
        return organizationRepository.findAll().map { it.toOrgInfo() }
    }

    fun listOrgLicenses(): List<OrgLicense> {
        // Organizations without a license config are still listed, with a null config.
        return organizationRepository.findAll().map { organization ->
            OrgLicense(
                organization = organization.toOrgInfo(),
                config = organization.orgLicenseConfig?.let { config ->
                    LicenseConfigDTO.fromDomain(config)
                }
            )
        }
    }

    fun getOrgInfo(id: String): OrgInfo = getOrganization(id).toOrgInfo()

    /**
     * This is the shared lookup for the id-based methods, and a missing id throws
     * NotFoundException naming that id.
     */
    fun getOrganization(id: String): Organization = organizationRepository.findById(id).orElseThrow { organizationNotFound(id) }

    @Transactional
    fun saveOrganization(organization: Organization) {
        organizationRepository.save(organization)
    }

    fun getOrganizationsWithSamlConfig(): List<Organization> {
        // Uses findAllWithSamlConfig, whereas listOrgInfo and listOrgLicenses use findAll.
        return organizationRepository.findAllWithSamlConfig()
    }

    @Transactional
    fun removeUsers(organizationId: String, userIds: List<String>): Int {
        val organization = getOrganization(organizationId)
        return userRepository.clearOrganization(organization, userIds)
    }

    private fun organizationNotFound(id: String) = NotFoundException("No organization found with id: $id")
}
