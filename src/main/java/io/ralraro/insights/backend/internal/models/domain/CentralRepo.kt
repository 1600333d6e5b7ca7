/*
 * Maps the central_repo table to a JPA entity that records a repository branch at a build time,
 * along with its specifications; the build is referenced only by a numeric column, not by a mapped
 * relation.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.LocalDateTime

/**
 * The specification entity owns the relation through its centralRepo field, so saving or deleting
 * this entity cascades to those rows, and the set loads lazily on first access.
 */
@Entity
@Table(name = "central_repo")
data class CentralRepo(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "central_repo_build_id")
    var centralRepoBuildId: Long = 0,

    @Column(name = "org_id")
    var orgId: String = "",

    @Column(name = "repo_id")
    var repoId: String = "",

    @Column(name = "repo_name")
    var repoName: String = "",

    @Column(name = "repo_url")
    var repoUrl: String = "",

    @Column(name = "branch")
    var branch: String = "",

    @Column(name = "build_ts")
    var buildTs: LocalDateTime = LocalDateTime.now(),

    @OneToMany(
        mappedBy = "centralRepo",
        cascade = [CascadeType.ALL],
        fetch = FetchType.LAZY
    )
    var specifications: Set<CentralRepoSpecification> = emptySet(),
) {
    /**
     * Equal only with the same saved id. The hash stays the same when the id is assigned, and
     * neither these nor toString read the lazy specifications.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CentralRepo) return false
        return id != 0L && id == other.id
    }

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "CentralRepo(id=$id, repoId=$repoId, branch=$branch, buildTs=$buildTs)"
}
