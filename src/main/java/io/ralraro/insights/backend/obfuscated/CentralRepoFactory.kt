/*
 * Builds the central repo snapshot that a central repo build report describes: the repository at
 * its branch and build time, each specification it holds (identified by its location in the
 * repository) and each operation of those specifications.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.reporter.internal.dto.ctrf.CentralRepoReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import org.springframework.stereotype.Component

/**
 * Both public methods read the same fields from either a legacy or a CTRF build report and pass
 * them to create.
 */
@Component
class CentralRepoFactory(private val specPathResolver: CentralRepoSpecPathResolver) {

    /**
     * Requires ralraroCentralRepoReport; if it is null, the !! throws NullPointerException before
     * anything is built.
     */
    fun createCentralRepo(report: BuildReport, buildId: Long): CentralRepo = with(report) {
        create(buildId, orgId, repoId, repo, repoUrl, branchName, createdAt, ralraroCentralRepoReport!!)
    }

    /**
     * The CTRF counterpart of createCentralRepo, with the same requirement that the central repo
     * report is present.
     */
    fun createCentralRepoFromCtrf(report: CtrfBuildReport, buildId: Long): CentralRepo = with(report) {
        create(buildId, orgId, repoId, repo, repoUrl, branchName, createdAt, ralraroCentralRepoReport!!)
    }

    private fun create(
        buildId: Long, orgId: String, repoId: String, repoName: String, repoUrl: String, branch: String,
        createdAt: String?, centralRepoReport: CentralRepoReport
    ): CentralRepo {
        // The repository URL is normalized, and createdAt is read as UTC wall-clock time, or the
        // current UTC time when it is null or blank.
        val centralRepo = CentralRepo(
            centralRepoBuildId = buildId, orgId = orgId, repoId = repoId, repoName = repoName,
            repoUrl = UrlUtils.normalizeRepoUrl(repoUrl), branch = branch,
            buildTs = DateTimeUtils.toLocalDateTime(createdAt)
        )
        // Each specification gets a back-reference to centralRepo, and each operation a
        // back-reference to its specification, so the entity graph links both ways before it is
        // returned.
        centralRepo.specifications = centralRepoReport.specifications.map { reported ->
            val specification = CentralRepoSpecification(
                specPath = reported.specificationPath, type = reported.specType, centralRepo = centralRepo
            )
            // specId is resolved only after the specification exists, because the resolver takes
            // the whole specification, including its path, type and repo.
            specification.specId = specPathResolver.resolve(specification)
            // Operation keys are derived from the spec type and the reported operation; every
            // protocol field is copied as reported, whether set or null.
            specification.operations = reported.operations.map { operation ->
                CentralRepoSpecificationOperation(
                    operationKey = ServiceKeyFactory.operationKeyFor(reported.specType, operation),
                    type = reported.specType,
                    path = operation.path, method = operation.method,
                    requestContentType = operation.requestContentType, responseCode = operation.responseCode,
                    asyncOperation = operation.asyncOperation, asyncChannel = operation.asyncChannel,
                    asyncAction = operation.asyncAction,
                    graphQLOperationType = operation.graphQLOperationType,
                    graphQLOperationName = operation.graphQLOperationName,
                    grpcPackageName = operation.grpcPackageName, grpcService = operation.grpcService,
                    grpcRpc = operation.grpcRpc,
                    specification = specification
                )
            }.toSet()
            // Specifications and operations are collected into sets, so entries that are equal
            // under their equals collapse into one.
            specification
        }.toSet()
        return centralRepo
    }
}
