/*
 * Stand-in for the maker's reporter library, which is served nowhere: the build report that CI
 * posts in the CTRF (Common Test Report Format) shape, and the central repository and operation
 * entries shared with the legacy report, with only the fields this backend reads.
 */
package io.ralraro.reporter.internal.dto.ctrf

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

data class CtrfReport(val results: CtrfResults? = null)

data class CtrfResults(val summary: CtrfSummary? = null)

data class CtrfSummary(val extra: CtrfSummaryExtra? = null)

data class CtrfSummaryExtra(val executionDetails: List<SpecificationReport>? = null)

/** One specification that a build tested (coverage) or stubbed (stub usage), with its operations. */
data class SpecificationReport(
    val type: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val specification: String? = null,
    val specType: String? = null,
    val protocol: String? = null,
    val operations: List<ReportOperation> = emptyList(),
)

/** The specifications that a central repository holds. */
data class CentralRepoReport(val specifications: List<CentralRepoReportSpecification> = emptyList())

data class CentralRepoReportSpecification(
    val specificationPath: String,
    val specType: String,
    val operations: List<ReportOperation> = emptyList(),
)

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
)
