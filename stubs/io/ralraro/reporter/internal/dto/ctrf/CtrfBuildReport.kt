/*
 * Stand-in for the maker's reporter library, which is served nowhere: the build report that CI
 * posts in the CTRF (Common Test Report Format) shape, and the central repository and specification
 * entries shared with the legacy report, with only the fields this backend reads. The nested
 * report parts keep every other member they arrive with, so a part stored as JSON keeps them too.
 */
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter

/** Holds the members of a JSON object that its class does not name, and writes them back out. */
abstract class OpenJsonObject {
    private val otherMembers: MutableMap<String, Any?> = LinkedHashMap()

    @JsonAnyGetter
    fun otherMembers(): Map<String, Any?> = otherMembers

    @JsonAnySetter
    fun setOtherMember(name: String, value: Any?) {
        otherMembers[name] = value
    }
}

data class CtrfBuildReport(
    val orgId: String,
    val repoId: String,
    val repo: String,
    val repoUrl: String,
    val branchName: String,
    val createdAt: String? = null,
    val ralraroCentralRepoReport: CentralRepoReport? = null,
    val ralraroCoverage: CtrfReport? = null,
    val ralraroStubUsage: CtrfReport? = null,
    val ralraroConfigPath: String? = null,
    val ralraroConfig: Map<String, Any?>? = null,
    val metadata: Map<String, Any?>? = null,
    val publisher: Map<String, Any?>? = null,
)

data class CtrfReport(val results: CtrfResults? = null) : OpenJsonObject()

data class CtrfResults(val summary: CtrfSummary? = null) : OpenJsonObject()

data class CtrfSummary(val extra: CtrfSummaryExtra? = null) : OpenJsonObject()

data class CtrfSummaryExtra(val executionDetails: List<SpecificationReport>? = null) : OpenJsonObject()

/**
 * One specification that a build tested (coverage) or stubbed (stub usage), with its operations:
 * type is where the file comes from ("git" or "filesystem"), specType its kind ("openapi",
 * "asyncapi", "graphqlsdl" or "protobuf").
 */
data class SpecificationReport(
    val type: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val specification: String? = null,
    val specType: String? = null,
    val protocol: String? = null,
    val operations: List<ReportOperation> = emptyList(),
) : OpenJsonObject()

/** The specifications that a central repository holds. */
data class CentralRepoReport(
    val specifications: List<CentralRepoReportSpecification> = emptyList(),
) : OpenJsonObject()

data class CentralRepoReportSpecification(
    val specificationPath: String,
    val specType: String,
    val operations: List<ReportOperation> = emptyList(),
) : OpenJsonObject()

/**
 * One operation of a specification; the fields of its specType are set: path, method, request
 * content type and response code for OpenAPI, operation, channel and action for AsyncAPI,
 * operation type and name for GraphQL, package, service and rpc for protobuf.
 */
data class ReportOperation(
    val path: String? = null,
    val method: String? = null,
    val requestContentType: String? = null,
    val responseCode: Int? = null,
    val asyncOperation: String? = null,
    val asyncChannel: String? = null,
    val asyncAction: String? = null,
    val graphQLOperationType: String? = null,
    val graphQLOperationName: String? = null,
    val grpcPackageName: String? = null,
    val grpcService: String? = null,
    val grpcRpc: String? = null,
    val coverageStatus: String? = null,
    val count: Int = 0,
) : OpenJsonObject()
