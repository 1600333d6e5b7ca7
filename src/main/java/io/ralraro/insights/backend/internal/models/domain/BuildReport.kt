package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.reporter.internal.dto.ctrf.CentralRepoReport
import io.ralraro.reporter.internal.dto.ctrf.SpecificationReport

/**
 * The legacy build report that CI posts: either a central repository's specifications, or a
 * service's contract test coverage and stub usage per specification.
 */
data class BuildReport(
    val orgId: String,
    val repoId: String,
    val repo: String,
    val repoUrl: String,
    val branchName: String,
    val createdAt: String? = null,
    val ralraroCentralRepoReport: CentralRepoReport? = null,
    val ralraroCoverage: List<SpecificationReport>? = null,
    val ralraroStubUsage: List<SpecificationReport>? = null,
    val ralraroConfigPath: String? = null,
    val ralraroConfig: Map<String, Any?>? = null,
    val ralraroTestData: Any? = null,
    val metadata: Map<String, Any?>? = null,
)

/**
 * The location of one specification named in a report, checked before the report is stored.
 */
data class BuildReportSpec(
    val type: String?,
    val repository: String?,
    val branch: String?,
    val specification: String?,
    val reportType: String,
) {
    fun missingFields(): List<String> = listOf(
        "type" to type,
        "repository" to repository,
        "branch" to branch,
        "specification" to specification,
    ).filter { it.second.isNullOrBlank() }.map { it.first }

    fun isInvalid(): Boolean = missingFields().isNotEmpty()
}
