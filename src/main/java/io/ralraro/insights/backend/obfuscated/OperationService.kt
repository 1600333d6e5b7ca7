/*
 * Lists the operations of an organization's central repositories, each repository and branch as
 * its newest snapshot in the date range holds them, with the services that test (provide) or stub
 * (consume) each operation in their newest build up to the end of the range.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.dtos.response.operations.CentralRepoOperationList
import io.ralraro.insights.backend.internal.models.dtos.response.operations.LegacyCentralRepoOperationList
import io.ralraro.insights.backend.internal.models.dtos.response.operations.Operation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime
import java.time.ZoneOffset

@Component
class OperationService(@PersistenceContext private val entityManager: EntityManager) {

    private class Usage(val testRepoUrl: List<String>, val stubRepoUrl: List<String>)

    @Transactional(readOnly = true)
    fun getOperationList(orgId: String, startDate: LocalDateTime, endDate: LocalDateTime, branch: String?): List<CentralRepoOperationList> {
        val services = latestServices(orgId, endDate)
        return centralRepos(orgId, startDate, endDate, branch).map { repo ->
            CentralRepoOperationList(
                repo.repoId, repo.repoName, repo.repoUrl, repo.branch, repo.buildTs.atZone(ZoneOffset.UTC),
                repo.specifications.flatMap { spec ->
                    spec.operations.map { operation ->
                        val usage = usageOf(spec, operation, services)
                        operation.toOperationListOperation(spec.specPath, spec.type, usage.testRepoUrl.size,
                            usage.testRepoUrl, usage.stubRepoUrl.size, usage.stubRepoUrl)
                    }
                }
            )
        }
    }

    @Transactional(readOnly = true)
    fun getGranularOperations(orgId: String, startDate: LocalDateTime, endDate: LocalDateTime, branch: String?): List<LegacyCentralRepoOperationList> {
        val services = latestServices(orgId, endDate)
        return centralRepos(orgId, startDate, endDate, branch).map { repo ->
            LegacyCentralRepoOperationList(
                repo.repoId, repo.repoName, repo.repoUrl, repo.branch, repo.centralRepoBuildId.toString(),
                repo.buildTs.atZone(ZoneOffset.UTC), "central-repo",
                repo.specifications.flatMap { spec ->
                    spec.operations.map { operation ->
                        val usage = usageOf(spec, operation, services)
                        Operation(operation.operationKey, spec.specPath, spec.type, usage.testRepoUrl.size,
                            usage.testRepoUrl, usage.stubRepoUrl.size, usage.stubRepoUrl)
                    }
                }
            )
        }
    }

    /** The newest snapshot in the range of each central repository and branch. */
    private fun centralRepos(orgId: String, startDate: LocalDateTime, endDate: LocalDateTime, branch: String?): List<CentralRepo> =
        entityManager.createQuery(
            """
            SELECT cr FROM CentralRepo cr
            WHERE cr.orgId = :orgId AND cr.buildTs >= :startDate AND cr.buildTs <= :endDate
              AND (:branch IS NULL OR cr.branch = :branch)
            ORDER BY cr.buildTs DESC, cr.id DESC
            """.trimIndent(),
            CentralRepo::class.java
        ).setParameter("orgId", orgId).setParameter("startDate", startDate).setParameter("endDate", endDate)
            .setParameter("branch", branch).resultList.distinctBy { it.repoId to it.branch }

    /** The newest build up to the given time of each service and branch of the organization. */
    private fun latestServices(orgId: String, endDate: LocalDateTime): List<Service> =
        entityManager.createQuery(
            "SELECT s FROM Service s WHERE s.orgId = :orgId AND s.buildTs <= :endDate ORDER BY s.buildTs DESC, s.id DESC",
            Service::class.java
        ).setParameter("orgId", orgId).setParameter("endDate", endDate).resultList
            .distinctBy { Triple(it.repoId, it.ralraroConfigPath, it.branchName) }

    private fun usageOf(spec: CentralRepoSpecification, operation: CentralRepoSpecificationOperation, services: List<Service>): Usage {
        fun repoUrls(mode: SpecMode, matches: (io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation) -> Boolean) =
            services.filter { service ->
                service.specifications.any { it.mode == mode && it.specId == spec.specId && it.operations.any(matches) }
            }.map { it.repoUrl }.distinct()
        return Usage(
            repoUrls(SpecMode.PROVIDE) { it.providesCentralRepoOperation(operation) },
            repoUrls(SpecMode.CONSUME) { it.stubsCentralRepoOperation(operation) }
        )
    }
}
