/*
 * Maps each row of the build_test_data table to a mutable JPA entity that keeps a service's test
 * data, configuration and metadata as strings in TEXT columns, along with an optional license and
 * source address.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDateTime
import java.util.UUID

/**
 * The id stays 0 until the database identity column assigns it on insert; both timestamps take the
 * construction time, and nothing here refreshes updatedTs when the row changes.
 */
@Entity
@Table(name = "build_test_data")
class BuildTestData(

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "service_id", nullable = false)
    var serviceId: Long = 0,

    @Column(name = "test_data_json", columnDefinition = "TEXT")
    var testDataJson: String? = null,

    @Column(name = "ralraro_config_json", columnDefinition = "TEXT")
    var ralraroConfigJson: String? = null,

    @Column(name = "created_ts", nullable = false)
    var createdTs: LocalDateTime = LocalDateTime.now(),

    @Column(name = "updated_ts", nullable = false)
    var updatedTs: LocalDateTime = LocalDateTime.now(),

    @Column(name = "metadata_json", columnDefinition = "TEXT")
    var metadataJson: String? = null,

    @Column(name = "license_id", nullable = true)
    var licenseId: UUID? = null,

    @Column(name = "source_ip", nullable = true)
    var sourceIP: String? = null
)
