/*
 * The store of central repository data: each central repo build's repository snapshot with its
 * specifications and their operations, written by build report ingestion and read by the build,
 * mock usage and dependency graph views.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.SpecificationRow
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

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
}
