/*
 * Builds the service that a build report describes: the repository at its branch and build time
 * under its ralraro config, the specifications it provides (contract test coverage) or consumes
 * (stub usage), each identified by its location, and their operations with coverage and counts.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.PROTOCOL_GRAPHQL
import io.ralraro.insights.backend.internal.models.domain.PROTOCOL_GRPC
import io.ralraro.insights.backend.internal.models.domain.PROTOCOL_HTTP
import io.ralraro.insights.backend.internal.models.domain.PROTOCOL_KAFKA
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_ASYNCAPI
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_GRAPHQL
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_PROTOBUF
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfReport
import io.ralraro.reporter.internal.dto.ctrf.SpecificationReport
import org.springframework.stereotype.Component

/**
 * Turns a build report of either format into one unsaved Service with its specifications and
 * operations. Both entry points go through create, so any change to how a service is built goes
 * there only once.
 */
@Component
class ServiceFactory(private val specPathResolver: ServiceSpecPathResolver) {

    fun createService(report: BuildReport, buildId: Long): Service = with(report) {
        // The !! makes a report without a ralraro config path throw a NullPointerException before
        // any entity is built. Missing coverage or stub usage lists become empty, which leaves the
        // service with no specifications of that mode.
        create(buildId, orgId, repoId, repo, repoUrl, branchName, ralraroConfigPath!!, createdAt,
            ralraroCoverage.orEmpty(), ralraroStubUsage.orEmpty())
    }

    /**
     * The CTRF format nests the specification reports under results, summary, extra and
     * executionDetails of each CtrfReport.
     */
    fun createServiceFromCtrf(report: CtrfBuildReport, buildId: Long): Service = with(report) {
        create(buildId, orgId, repoId, repo, repoUrl, branchName, ralraroConfigPath!!, createdAt,
            ralraroCoverage.executionDetails(), ralraroStubUsage.executionDetails())
    }

    /**
     * A missing report or a null at any level yields an empty list, not an error.
     */
    private fun CtrfReport?.executionDetails() = this?.results?.summary?.extra?.executionDetails.orEmpty()

    private fun create(
        buildId: Long, orgId: String, repoId: String, repoName: String, repoUrl: String, branchName: String,
        ralraroConfigPath: String, createdAt: String?,
        provided: List<SpecificationReport>, consumed: List<SpecificationReport>
    ): Service {
        val service = Service(
            serviceBuildId = buildId, orgId = orgId, repoId = repoId, repoName = repoName,
            repoUrl = UrlUtils.normalizeRepoUrl(repoUrl), branchName = branchName,
            ralraroConfigPath = ralraroConfigPath, buildTs = DateTimeUtils.toLocalDateTime(createdAt)
        )
        // Provided specifications come first, then consumed ones. Each one points back at this
        // service, so the whole graph can go to saveService in a single call.
        service.specifications = provided.map { createSpecification(it, SpecMode.PROVIDE, service) } +
            consumed.map { createSpecification(it, SpecMode.CONSUME, service) }
        return service
    }

    private fun createSpecification(reported: SpecificationReport, mode: SpecMode, service: Service): ServiceSpecification {
        // The spec type is lowercased once and reused for the default protocol, each operation's
        // type and its operation key. A missing type becomes empty, which falls to HTTP and the
        // method and path key.
        val specType = reported.specType.orEmpty().lowercase()
        // A repository URL is kept only when the reported type is exactly "git"; otherwise
        // specRepoUrl is null and no repo URL comparison can match it. A reported protocol wins
        // over the default, and both are lowercased.
        val specification = ServiceSpecification(
            specRepoUrl = reported.repository?.takeIf { reported.type == "git" }?.let(UrlUtils::normalizeRepoUrl),
            specBranch = reported.branch,
            specPath = reported.specification.orEmpty(),
            specType = specType,
            protocol = (reported.protocol ?: defaultProtocol(specType)).lowercase(),
            mode = mode,
            service = service
        )
        // The resolver receives the whole specification, so it runs only after the location fields
        // above are set.
        specification.specId = specPathResolver.resolve(specification)
        // Each key joins its fields with spaces. For example, an operation with method GET, path
        // /pets, response code 200 and no content type gets the key "GET /pets 200".
        specification.operations = reported.operations.map { operation ->
            ServiceSpecificationOperation(
                operationKey = ServiceKeyFactory.operationKeyFor(specType, operation),
                type = specType,
                path = operation.path, method = operation.method,
                requestContentType = operation.requestContentType, responseCode = operation.responseCode,
                asyncOperation = operation.asyncOperation, asyncChannel = operation.asyncChannel,
                asyncAction = operation.asyncAction,
                graphQLOperationType = operation.graphQLOperationType,
                graphQLOperationName = operation.graphQLOperationName,
                grpcPackageName = operation.grpcPackageName, grpcService = operation.grpcService,
                grpcRpc = operation.grpcRpc,
                count = operation.count,
                coverageStatus = operation.coverageStatus,
                specification = specification
            )
        }.toSet()
        return specification
    }

    /**
     * Any spec type other than the three listed, including an empty one, gets HTTP.
     */
    private fun defaultProtocol(specType: String) = when (specType) {
        SPEC_TYPE_ASYNCAPI -> PROTOCOL_KAFKA
        SPEC_TYPE_GRAPHQL -> PROTOCOL_GRAPHQL
        SPEC_TYPE_PROTOBUF -> PROTOCOL_GRPC
        else -> PROTOCOL_HTTP
    }
}
