/*
 * Checks that a CTRF build report carries at least one of its central-repo, coverage or stub-usage
 * sections. It then turns each execution detail in the coverage and stub-usage sections into a
 * BuildReportSpec and passes the combined list to BuildReportValidator. The first check runs
 * before any specs are built.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReportSpec
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport

fun CtrfBuildReport.validate() {
    BuildReportValidator.validateAtLeastOneProperty(
        ralraroCentralRepoReport,
        ralraroCoverage,
        ralraroStubUsage
    )
    validateSpecs()
}

private fun CtrfBuildReport.validateSpecs() {
    val specs = toBuildReportSpecs()
    BuildReportValidator.validateSpecReports(specs)
}

private fun CtrfBuildReport.toBuildReportSpecs(): List<BuildReportSpec> {
    val contractCoverageSpecs = ralraroCoverage
        ?.results?.summary?.extra?.executionDetails
        ?.map { execution ->
            BuildReportSpec(
                execution.type,
                execution.repository,
                execution.branch,
                execution.specification,
                "contract test coverage report"
            )
        }
        .orEmpty()

    val stubCoverageSpecs = ralraroStubUsage
        ?.results?.summary?.extra?.executionDetails
        ?.map { execution ->
            BuildReportSpec(
                execution.type,
                execution.repository,
                execution.branch,
                execution.specification,
                "usage coverage report"
            )
        }
        .orEmpty()

    // Contract-coverage specs come before stub-usage specs. A missing section at any level of the
    // null-safe chain adds nothing to the list.
    return contractCoverageSpecs + stubCoverageSpecs
}
