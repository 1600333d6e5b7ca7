package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot
import io.ralraro.insights.backend.obfuscated.SpecSnapshotBuilder
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Transient
import java.time.LocalDateTime

/**
 * One published build of a service: the repository and ralraro config that define it, and the
 * specifications it provides or consumes at that build.
 */
@Entity
@Table(name = "service")
class Service(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    @Column(name = "service_build_id")
    var serviceBuildId: Long = 0,
    @Column(name = "org_id")
    var orgId: String = "",
    @Column(name = "repo_id")
    var repoId: String = "",
    @Column(name = "repo_name")
    var repoName: String = "",
    @Column(name = "repo_url")
    var repoUrl: String = "",
    @Column(name = "branch_name")
    var branchName: String = "",
    @Column(name = "ralraro_config_path")
    var ralraroConfigPath: String = "",
    @Column(name = "build_ts")
    var buildTs: LocalDateTime = LocalDateTime.now(),
    @OneToMany(mappedBy = "service", cascade = [CascadeType.ALL], fetch = FetchType.LAZY)
    var specifications: List<ServiceSpecification> = emptyList(),
) {
    /** The week a report query placed this build in; not stored. */
    @Transient
    var weekIndex: Int? = null

    fun buildSnapshot(): ServiceSnapshot =
        ServiceSnapshot(repoId, repoName, SpecSnapshotBuilder(listOf(this)).buildSnapshots())
}
