/*
 * Models an application user stored as a JPA entity, with a role saved as a string and a lazily
 * loaded link to at most one organization. Helper methods expose that organization as a set or as
 * an id, and check whether the user has the super-admin role.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Transient
import org.joda.time.DateTime
import java.util.UUID

@Entity
@Table(name = "user")
data class User(
    @Id
    @Column(name = "id")
    var id: String = UUID.randomUUID().toString(),

    @Column(name = "email")
    var email: String,

    @Column(name = "password")
    var password: String,

    @Column(name = "last_login_at")
    var lastLoginAt: DateTime = DateTime.now(),

    @Enumerated(EnumType.STRING)
    @Column(name = "role")
    var role: Role = Role.USER,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    var organization: Organization? = null,
) {
    @Transient
    fun getOrganizations(): Set<Organization> = organization?.let { setOf(it) } ?: emptySet()

    @Transient
    fun isSuperAdmin(): Boolean = Role.SUPER_ADMIN == this.role

    @Transient
    fun getOrgId(): String? = organization?.id

    /**
     * Hidden from Kotlin callers, it gives JPA the no-arg constructor it requires.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("", "", "", DateTime.now(), Role.USER, null)

    /**
     * Leaves out the password and the last login time, and shows the organization only by its id.
     */
    override fun toString(): String = "User(id=$id, email=$email, role=$role, orgId=${organization?.id})"
}
