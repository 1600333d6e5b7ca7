/*
 * Maps an organization row to a JPA entity that owns its users, email domains, SSO configurations
 * and license configuration, and converts it into the DTOs the backend returns. addUser and
 * addSAMLConfig keep each relation consistent by giving the child a reference to this organization
 * before adding it to the set. SAML settings are kept in ssoConfigs and found by type through
 * getSAMLConfig, which addSAMLConfig, enableSAMLConfig and toOrgWithUsers all use.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetails
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetailsWithLicenseConfig
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgWithUsers
import io.ralraro.insights.backend.internal.models.dtos.user.UserInfo

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.UniqueConstraint

import java.time.Instant
import java.util.Objects
import java.util.UUID

/**
 * The name column has a unique constraint, so two organizations cannot share a name in the table.
 */
@Entity
@Table(
    name = "organization",
    uniqueConstraints = [UniqueConstraint(columnNames = ["name"])]
)
data class Organization(
    @Id
    val id: String = UUID.randomUUID().toString(),

    @Column(name = "name")
    var name: String,

    @Column(name = "created_by")
    val createdBy: String,

    @Column(name = "min_coverage_threshold")
    var minCoverageThreshold: Int = 0,

    @Column(name = "max_missed_endpoints_threshold")
    var maxMissedEndpointsThreshold: Int = 0,

    @Column(name = "created_ts")
    val createdTs: Instant = Instant.now(),

    @Column(name = "updated_ts")
    var updatedTs: Instant = Instant.now(),

    @OneToMany(mappedBy = "organization", fetch = FetchType.LAZY)
    val users: MutableSet<User> = mutableSetOf(),

    @OneToMany(mappedBy = "organization", fetch = FetchType.LAZY, cascade = [CascadeType.ALL], orphanRemoval = true)
    val emailDomains: MutableSet<OrganizationEmailDomain> = mutableSetOf(),

    @OneToMany(mappedBy = "organization", cascade = [CascadeType.ALL], orphanRemoval = true)
    val ssoConfigs: MutableSet<SSOConfig> = mutableSetOf(),

    @OneToOne(mappedBy = "organization", fetch = FetchType.LAZY, cascade = [CascadeType.ALL], orphanRemoval = true)
    var orgLicenseConfig: OrgLicenseConfig? = null,
) {
    /**
     * Users are mapped by the user's organization field, so the back reference must be set; adding
     * the user to the set alone would not change the stored relation.
     */
    fun addUser(user: User) {
        user.organization = this
        users.add(user)
    }

    fun toOrgInfo(): OrgInfo = OrgInfo(id, name)

    fun toOrgDetails(): OrgDetails = OrgDetails(
        id,
        name,
        minCoverageThreshold,
        maxMissedEndpointsThreshold,
    )

    /**
     * The threshold percentages come from the license configuration and become an empty list when
     * no configuration is attached.
     */
    fun toOrgDetailsWithLicenseConfig(): OrgDetailsWithLicenseConfig = OrgDetailsWithLicenseConfig(
        id,
        name,
        minCoverageThreshold,
        maxMissedEndpointsThreshold,
        orgLicenseConfig?.seatCountNotificationThresholdPercentages ?: emptyList()
    )

    fun toOrgWithUsers(): OrgWithUsers {
        val usersDto = users.map { user ->
            UserInfo(
                userId = user.id,
                email = user.email,
                role = user.role
            )
        }

        // The creator is looked up only among the users in the set, by matching createdBy against
        // user ids.
        val createdByUser = users.find { it.id == createdBy }

        val userInfo = if (createdByUser != null) {
            UserInfo(
                userId = createdByUser.id,
                email = createdByUser.email,
                role = createdByUser.role
            )
        } else {
            // When the creator is not in the set, the DTO still carries the createdBy id, with a
            // fixed email and the USER role.
            UserInfo(
                userId = createdBy,
                email = "unknown@org.example",
                role = Role.USER
            )
        }

        // The ssoEnabled flag is true only when a SAML configuration exists and is enabled.
        return OrgWithUsers(
            id = id,
            name = name,
            createdBy = userInfo,
            ssoEnabled = getSAMLConfig()?.enabled ?: false,
            users = usersDto
        )
    }

    /**
     * If a SAML configuration exists, it is updated in place; otherwise a new one linked to this
     * organization is added. Either way, updatedTs is refreshed, so repeated calls never add a
     * second SAML entry.
     */
    fun addSAMLConfig(
        spEntityId: String,
        idpEntityId: String,
        metadataUrl: String,
        certificate: String?,
        enabled: Boolean = false
    ) {
        val existingSAMLConfig = getSAMLConfig()
        if (existingSAMLConfig != null) {
            existingSAMLConfig.spEntityId = spEntityId
            existingSAMLConfig.idpEntityId = idpEntityId
            existingSAMLConfig.metadataUrl = metadataUrl
            existingSAMLConfig.certificate = certificate
            existingSAMLConfig.enabled = enabled
            existingSAMLConfig.updatedTs = Instant.now()
        } else {
            val newConfig = SAMLConfig(
                organization = this,
                spEntityId = spEntityId,
                idpEntityId = idpEntityId,
                metadataUrl = metadataUrl,
                certificate = certificate,
                enabled = enabled
            )
            ssoConfigs.add(newConfig)
        }
        updatedTs = Instant.now()
    }

    /**
     * Returns the first SAMLConfig in ssoConfigs, or null if there is none; when several exist,
     * which one comes first depends on the set's iteration order.
     */
    fun getSAMLConfig(): SAMLConfig? {
        return ssoConfigs.filterIsInstance<SAMLConfig>().firstOrNull()
    }

    /**
     * Does nothing when no SAML configuration exists, and then leaves updatedTs unchanged as well.
     */
    fun enableSAMLConfig(enabled: Boolean) {
        val samlConfig = getSAMLConfig()
        if (samlConfig != null) {
            samlConfig.enabled = enabled
            samlConfig.updatedTs = Instant.now()
            updatedTs = Instant.now()
        }
    }

    /**
     * Equality uses only id and name, and hashCode uses the same pair, so neither one reads the
     * lazy collections.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Organization) return false
        return id == other.id && name == other.name
    }

    override fun hashCode(): Int = Objects.hash(id, name)

    /**
     * Prints only id and name and reads none of the associations.
     */
    override fun toString(): String = "Organization(id=$id, name='$name')"
}

/**
 * A null organization or a missing SAML config both count as disabled.
 */
fun Organization?.hasSamlEnabled(): Boolean = this?.getSAMLConfig()?.enabled ?: false
