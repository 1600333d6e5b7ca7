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
 * Service Build.
 *
 * A build is essentially a repository and branch combination. Every publish is essentially
 * a build against this combination.
 *
 */
@Entity
@Table(name = "service_build")
class ServiceBuild(
    /** DB id */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    /** organization identifier */
    @Column(name = "org_id")
    var orgId: String = "",

    /** repository identifier */
    @Column(name = "repo_id")
    var repoId: String = "",

    /** the details of the repository that is the host for the reports */
    @Column(name = "repo_url")
    var repoUrl: String = "",
    @Column(name = "repo_name")
    var repoName: String = "",
    @Column(name = "branch_name")
    var branchName: String = "",

    /** the data for the coverage report against this build/repo */
    @Column(name = "api_coverage_report_data")
    var apiCoverageReportData: String? = null,
    @Column(name = "stub_usage_report_data")
    var stubUsageReportData: String? = null,

    /** the ralraro config as JSON */
    @Column(name = "ralraro_config_json", columnDefinition = "TEXT")
    var ralraroConfigJson: String? = null,

    /** Additional metadata as JSON */
    @Column(name = "metadata_json", columnDefinition = "TEXT")
    var metadataJson: String? = null,

    /** the ralraro LicenseID that the user had when publishing this report */
    @Column(name = "license_id", nullable = true)
    var licenseId: UUID? = null,

    /** the Source IP that this report was received from */
    @Column(name = "source_ip", nullable = true)
    var sourceIP: String? = null,

    /** name of the person who published this */
    @Column(name = "published_by", nullable = true)
    var publishedBy: String? = null,

    /** timestamp when this build was received. */
    @Column(name = "build_ts")
    var buildTs: LocalDateTime = LocalDateTime.now(),

    @Column(name = "created_ts", insertable = false, updatable = false)
    var createdTs: LocalDateTime = LocalDateTime.now(),
    @Column(name = "updated_ts", insertable = false, updatable = false)
    var updatedTs: LocalDateTime = LocalDateTime.now(),
)
