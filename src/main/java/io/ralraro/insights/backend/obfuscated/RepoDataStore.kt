/*
 * The store of central repository data: each central repo build's repository snapshot with its
 * specifications and their operations, written by build report ingestion and read by the build,
 * mock usage and dependency graph views.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.SpecificationRow
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

@Component
class RepoDataStore(
    @PersistenceContext private val entityManager: EntityManager
) {
    /**
     * Inserts the central repo together with its specifications and their operations (cascaded)
     * and returns the generated central repo id.
     */
    @Transactional
    fun saveCentralRepo(centralRepo: CentralRepo): Long {
        entityManager.persist(centralRepo)
        entityManager.flush()
        return centralRepo.id
    }

    /**
     * Where the organization's specification with this spec id lives, as published by its newest
     * central repo build; null when no central repo of the organization holds it.
     */
    fun findSpecification(orgId: String, specId: String): SpecificationRow? {
        val rows = entityManager.createNativeQuery(
            """
            SELECT crs.id AS id, crs.spec_id AS spec_id, cr.repo_url AS spec_repo_url,
                   crs.spec_path AS spec_path, cr.branch AS spec_branch, crs.type AS spec_type
            FROM central_repo_specification crs
            INNER JOIN central_repo cr ON crs.central_repo_id = cr.id
            WHERE cr.org_id = :orgId AND crs.spec_id = :specId
            ORDER BY cr.build_ts DESC, cr.id DESC
            """.trimIndent(),
            "SpecificationRowMapping"
        )
            .setParameter("orgId", orgId)
            .setParameter("specId", specId)
            .setMaxResults(1)
            .resultList
        return rows.firstOrNull() as SpecificationRow?
    }

    /**
     * The organization's central repo specifications with these spec ids, each as published by
     * the newest central repo build at or before the given time (and on the branch, when given).
     */
    private fun specificationsAsOf(orgId: String, specIds: List<String>, at: LocalDateTime?, branch: String? = null): List<CentralRepoSpecification> {
        if (specIds.isEmpty()) return emptyList()
        return entityManager.createQuery(
            """
            SELECT sp FROM CentralRepoSpecification sp JOIN FETCH sp.centralRepo cr
            WHERE cr.orgId = :orgId AND sp.specId IN :specIds AND cr.buildTs <= :at
              AND (:branch IS NULL OR cr.branch = :branch)
            ORDER BY cr.buildTs DESC, cr.id DESC
            """.trimIndent(),
            CentralRepoSpecification::class.java
        ).setParameter("orgId", orgId).setParameter("specIds", specIds)
            .setParameter("at", at ?: LocalDateTime.now().plusYears(100)).setParameter("branch", branch)
            .resultList.distinctBy { it.specId }
    }

    /** How many operations the specifications had at the given time, the baseline of coverage. */
    fun countOperations(orgId: String, specIds: List<String>, at: LocalDateTime): Int =
        specificationsAsOf(orgId, specIds, at).sumOf { it.operations.size }

    /** The operations of the specification as the central repo held it at the given time. */
    fun findOperations(specId: String, orgId: String, at: LocalDateTime): List<CentralRepoSpecificationOperation> =
        specificationsAsOf(orgId, listOf(specId), at).flatMap { it.operations }.sortedBy { it.operationKey }

    /**
     * The newest central repo build that holds any of the specifications: its time, the path of
     * the specification it holds and the operations of those specifications; null when none does.
     */
    fun findLatestBuild(orgId: String, specIds: List<String>, branch: String?): Triple<LocalDateTime, String, Int>? {
        val specifications = specificationsAsOf(orgId, specIds, null, branch)
        val latest = specifications.firstOrNull() ?: return null
        val inLatestBuild = specifications.filter { it.centralRepo.id == latest.centralRepo.id }
        return Triple(latest.centralRepo.buildTs, latest.specPath, inLatestBuild.sumOf { it.operations.size })
    }

    /** Every build, up to the given time, of the services that the repository holds. */
    fun findServices(repoName: String, asOf: LocalDateTime, branch: String?): List<Service> =
        entityManager.createQuery(
            """
            SELECT s FROM Service s
            WHERE s.repoName = :repoName AND s.buildTs <= :asOf AND (:branch IS NULL OR s.branchName = :branch)
            ORDER BY s.buildTs DESC, s.id DESC
            """.trimIndent(),
            Service::class.java
        ).setParameter("repoName", repoName).setParameter("asOf", asOf).setParameter("branch", branch).resultList
}
