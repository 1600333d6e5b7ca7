/*
 * Answers which services of an organization consume given operations of a central repository
 * specification: for each operation key, the newest build of each service whose stub usage covers
 * it, with how often it was used.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.reporter.backwardcompat.dto.OperationConsumer
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

@Component
class OperationUsageService(@PersistenceContext private val entityManager: EntityManager) {

    @Transactional(readOnly = true)
    fun findConsumers(orgId: String, centralRepoUrl: String, specPath: String, operations: List<String>): List<OperationUsageResponse> {
        val consumed = entityManager.createQuery(
            """
            SELECT o FROM ServiceSpecificationOperation o JOIN FETCH o.specification sp JOIN FETCH sp.service s
            WHERE s.orgId = :orgId AND sp.mode = :mode AND sp.specRepoUrl = :repoUrl AND sp.specPath = :specPath
              AND o.operationKey IN :operations
            ORDER BY s.buildTs DESC, s.id DESC
            """.trimIndent(),
            ServiceSpecificationOperation::class.java
        ).setParameter("orgId", orgId).setParameter("mode", SpecMode.CONSUME)
            .setParameter("repoUrl", UrlUtils.normalizeRepoUrl(centralRepoUrl)).setParameter("specPath", specPath)
            .setParameter("operations", operations.ifEmpty { listOf("") }).resultList
        return operations.map { operationKey ->
            val consumers = consumed.filter { it.operationKey == operationKey && it.isCovered }
                .distinctBy { with(it.specification.service) { Triple(repoId, ralraroConfigPath, branchName) } }
                .map { with(it.specification.service) { OperationConsumer(repoId, repoName, repoUrl, branchName, it.count) } }
            OperationUsageResponse(operationKey, consumers)
        }
    }
}
