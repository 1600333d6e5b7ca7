/*
 * Maps one email domain name of an organization to a JPA entity whose row stores the organization
 * id as a required foreign key. Identity is based on the database-generated key.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

import java.time.Instant

@Entity
@Table(name = "organization_email_domain")
data class OrganizationEmailDomain(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Int? = null,

    @Column(name = "domain_name", nullable = false)
    var domainName: String,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "organization_id", nullable = false)
    var organization: Organization,

    @Column(name = "created_ts", nullable = false)
    val createdTs: Instant = Instant.now()
) {
    /**
     * Two instances are equal only if their exact runtime classes match and their generated ids
     * are equal; the id stays null until the database assigns it, and unsaved instances are equal
     * only to themselves.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as OrganizationEmailDomain
        return id != null && id == other.id
    }

    /**
     * Returns 0 while id is null, for example before the first save, and otherwise the id's hash.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "OrganizationEmailDomain(id='${id}', domainName='$domainName', organizationId='${organization.id}')"
    }
}
