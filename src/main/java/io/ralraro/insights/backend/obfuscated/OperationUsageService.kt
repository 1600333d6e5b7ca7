/*
 * Answers which services consume given operations of a central repository specification. A
 * service counts when its newest build (per repoId, branch and ralraro config path) has a CONSUME
 * specification pointing at that spec, by repo URL (ignoring a trailing slash or ".git") and spec
 * path, with the operation key covered; the consumer carries the operation's stub count.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service as ServiceEntity
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.reporter.backwardcompat.dto.OperationConsumer
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.OperationUsageService")
class OperationUsageService(
    @PersistenceContext private val entityManager: EntityManager
) {

    /**
     * One response per requested operation key, in request order, each with one consumer per
     * service; a key nobody consumes gets an empty consumer list.
     */
    @Transactional(readOnly = true)
    fun findConsumers(
        orgId: String,
        centralRepoUrl: String,
        specPath: String,
        operations: List<String>
    ): List<OperationUsageResponse> {
        val repoUrl = normalizeUrl(centralRepoUrl)
        val consumingSpecs = newestServicesWithSpecPath(orgId, specPath).associateWith { service ->
            service.specifications.filter { spec ->
                spec.mode == SpecMode.CONSUME &&
                    spec.specPath == specPath &&
                    spec.specRepoUrl?.let(::normalizeUrl) == repoUrl
            }
        }.filterValues { it.isNotEmpty() }

        return operations.map { operationKey ->
            val consumers = consumingSpecs.mapNotNull { (service, specs) ->
                val matches = specs.flatMap { it.operations }
                    .filter { it.operationKey == operationKey && it.isCovered }
                if (matches.isEmpty()) return@mapNotNull null
                OperationConsumer(
                    repoId = service.repoId,
                    repoName = service.repoName,
                    repoUrl = service.repoUrl,
                    branch = service.branchName,
                    count = matches.sumOf { it.count },
                )
            }
            OperationUsageResponse(operation = operationKey, consumers = consumers)
        }
    }

    // "https://host/repo.git/" and "https://host/repo" compare equal.
    private fun normalizeUrl(url: String): String = url.trim().removeSuffix("/").removeSuffix(".git")

    /**
     * The newest build of each service (repoId, branch, ralraro config path) that has some
     * specification at specPath; a tie on buildTs goes to the higher id.
     */
    private fun newestServicesWithSpecPath(orgId: String, specPath: String): List<ServiceEntity> =
        entityManager.createQuery(
            """
            SELECT s FROM Service s
            WHERE s.orgId = :orgId
              AND NOT EXISTS (
                SELECT n.id FROM Service n
                WHERE n.orgId = s.orgId AND n.repoId = s.repoId AND n.branchName = s.branchName
                  AND n.ralraroConfigPath = s.ralraroConfigPath
                  AND (n.buildTs > s.buildTs OR (n.buildTs = s.buildTs AND n.id > s.id))
              )
              AND EXISTS (
                SELECT sp.id FROM ServiceSpecification sp WHERE sp.service = s AND sp.specPath = :specPath
              )
            ORDER BY s.repoName, s.branchName, s.id
            """.trimIndent(),
            ServiceEntity::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("specPath", specPath)
            .resultList
}
