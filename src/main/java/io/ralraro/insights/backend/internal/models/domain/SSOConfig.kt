/*
 * Base entity for an organization's single sign-on settings. Every subclass shares the sso_config
 * table, and the sso_type column names the concrete kind. Each row belongs to one organization and
 * carries an enabled flag plus creation and update timestamps.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.DiscriminatorColumn
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Inheritance
import jakarta.persistence.InheritanceType
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.time.Instant

/**
 * The id default of 0 is replaced by the database identity value on insert, and this class sets
 * updatedTs only at construction.
 */
@Entity
@Table(name = "sso_config")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "sso_type")
abstract class SSOConfig(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    open val id: Int = 0,

    @ManyToOne
    @JoinColumn(name = "organization_id")
    open val organization: Organization,

    @Column(name = "enabled")
    open var enabled: Boolean = false,

    @Column(name = "created_ts")
    open val createdTs: Instant = Instant.now(),

    @Column(name = "updated_ts")
    open var updatedTs: Instant = Instant.now(),
)
