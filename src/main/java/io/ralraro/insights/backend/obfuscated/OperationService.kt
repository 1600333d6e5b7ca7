/*
 * Lists the operations of an organization's central repositories with their test and stub usage.
 * For each repository and branch it takes the newest central repo snapshot built in the date
 * window, and for each of its operations counts the services whose PROVIDE specification covers
 * it (tests) and whose CONSUME specification stubs it (stubs). Only each service's newest build at
 * or before the window's end counts, and only specifications with the same spec id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service as ServiceEntity
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.CentralRepoOperationList
import io.ralraro.insights.backend.internal.models.dtos.response.operations.LegacyCentralRepoOperationList
import io.ralraro.insights.backend.internal.models.dtos.response.operations.Operation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.OperationService")
class OperationService(
    @PersistenceContext private val entityManager: EntityManager
) {

    @Transactional(readOnly = true)
    fun getGranularOperations(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String?
    ): List<LegacyCentralRepoOperationList> =
        usageByRepo(orgId, startDate, endDate, branch).map { (repo, usages) ->
            LegacyCentralRepoOperationList(
                repoId = repo.repoId,
                repo = repo.repoName,
                repoUrl = repo.repoUrl,
                branch = repo.branch,
                buildDefinitionId = repo.centralRepoBuildId.toString(),
                createdAt = repo.buildTs.atZone(ZoneOffset.UTC),
                serviceType = SERVICE_TYPE_CENTRAL_REPO,
                operations = usages.map { usage ->
                    Operation(
                        operationKey = usage.operation.operationKey,
                        specification = usage.specification.specPath,
                        specType = usage.specification.type,
                        testCount = usage.testers.size,
                        testRepoUrl = usage.testers.map { it.repoUrl }.distinct(),
                        stubCount = usage.stubbers.size,
                        stubRepoUrl = usage.stubbers.map { it.repoUrl }.distinct(),
                    )
                }
            )
        }

    @Transactional(readOnly = true)
    fun getOperationList(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String?
    ): List<CentralRepoOperationList> =
        usageByRepo(orgId, startDate, endDate, branch).map { (repo, usages) ->
            CentralRepoOperationList(
                repoId = repo.repoId,
                repo = repo.repoName,
                repoUrl = repo.repoUrl,
                branch = repo.branch,
                createdAt = repo.buildTs.atZone(ZoneOffset.UTC),
                operations = usages.map { usage ->
                    usage.operation.toOperationListOperation(
                        specification = usage.specification.specPath,
                        specType = usage.specification.type,
                        testCount = usage.testers.size,
                        testRepoUrl = usage.testers.map { it.repoUrl }.distinct(),
                        stubCount = usage.stubbers.size,
                        stubRepoUrl = usage.stubbers.map { it.repoUrl }.distinct(),
                    )
                }
            )
        }

    /** One central repo operation with the service builds that test it and those that stub it. */
    private data class OperationUsage(
        val specification: CentralRepoSpecification,
        val operation: CentralRepoSpecificationOperation,
        val testers: List<ServiceEntity>,
        val stubbers: List<ServiceEntity>,
    )

    // Repositories come ordered by name and branch, operations by spec path and operation key.
    private fun usageByRepo(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String?
    ): List<Pair<CentralRepo, List<OperationUsage>>> {
        val services = newestServices(orgId, endDate)
        return newestCentralRepos(orgId, startDate, endDate, branch).map { repo ->
            repo to repo.specifications.sortedBy { it.specPath }.flatMap { specification ->
                specification.operations.sortedBy { it.operationKey }.map { operation ->
                    OperationUsage(
                        specification = specification,
                        operation = operation,
                        testers = services.using(specification, SpecMode.PROVIDE) {
                            it.providesCentralRepoOperation(operation)
                        },
                        stubbers = services.using(specification, SpecMode.CONSUME) {
                            it.stubsCentralRepoOperation(operation)
                        },
                    )
                }
            }
        }
    }

    /** The services with a specification of this mode and spec id that has a matching operation. */
    private fun List<ServiceEntity>.using(
        specification: CentralRepoSpecification,
        mode: SpecMode,
        matches: (ServiceSpecificationOperation) -> Boolean
    ): List<ServiceEntity> = filter { service ->
        service.specifications.any { spec ->
            spec.mode == mode && spec.specId == specification.specId && spec.operations.any(matches)
        }
    }

    /**
     * The newest central repo per repoId and branch built within [startDate, endDate], both bounds
     * inclusive; a tie on buildTs goes to the higher id.
     */
    private fun newestCentralRepos(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String?
    ): List<CentralRepo> {
        val branchFilter = if (branch != null) "AND c.branch = :branch" else ""
        val query = entityManager.createQuery(
            """
            SELECT c FROM CentralRepo c LEFT JOIN FETCH c.specifications
            WHERE c.orgId = :orgId AND c.buildTs >= :startDate AND c.buildTs <= :endDate $branchFilter
              AND NOT EXISTS (
                SELECT n.id FROM CentralRepo n
                WHERE n.orgId = c.orgId AND n.repoId = c.repoId AND n.branch = c.branch
                  AND n.buildTs >= :startDate AND n.buildTs <= :endDate
                  AND (n.buildTs > c.buildTs OR (n.buildTs = c.buildTs AND n.id > c.id))
              )
            ORDER BY c.repoName, c.branch, c.id
            """.trimIndent(),
            CentralRepo::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
        if (branch != null) query.setParameter("branch", branch)
        return query.resultList.distinctBy { it.id }
    }

    /**
     * The newest build at or before endDate of each service, a service being a repoId, branch and
     * ralraro config path; a tie on buildTs goes to the higher id.
     */
    private fun newestServices(orgId: String, endDate: LocalDateTime): List<ServiceEntity> =
        entityManager.createQuery(
            """
            SELECT s FROM Service s LEFT JOIN FETCH s.specifications
            WHERE s.orgId = :orgId AND s.buildTs <= :endDate
              AND NOT EXISTS (
                SELECT n.id FROM Service n
                WHERE n.orgId = s.orgId AND n.repoId = s.repoId AND n.branchName = s.branchName
                  AND n.ralraroConfigPath = s.ralraroConfigPath AND n.buildTs <= :endDate
                  AND (n.buildTs > s.buildTs OR (n.buildTs = s.buildTs AND n.id > s.id))
              )
            """.trimIndent(),
            ServiceEntity::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("endDate", endDate)
            .resultList
            .distinctBy { it.id }

    private companion object {
        const val SERVICE_TYPE_CENTRAL_REPO = "central-repo"
    }
}
