/*
 * Validates a BuildReport in two steps: at least one of three report properties must be set, then
 * each coverage and stub-usage entry must be complete.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.BuildReportSpec

fun BuildReport.validate() {
    BuildReportValidator.validateAtLeastOneProperty(ralraroCentralRepoReport, ralraroCoverage, ralraroStubUsage)
    this.validateSpecs()
}

private fun BuildReport.validateSpecs() = BuildReportValidator.validateSpecReports(this.toReportSpecs())
/**
 * Labels each entry by its report kind for the error text; a null list adds nothing, so a report
 * with only the central repo report passes the spec checks.
 */
private fun BuildReport.toReportSpecs() = (this.ralraroCoverage?.map { coverageReport ->  BuildReportSpec(coverageReport.type, coverageReport.repository, coverageReport.branch, coverageReport.specification, "contract test coverage report") } ?: emptyList()) +
        (this.ralraroStubUsage?.map { stubUsageReport ->  BuildReportSpec(stubUsageReport.type, stubUsageReport.repository, stubUsageReport.branch, stubUsageReport.specification, "usage coverage report") } ?: emptyList())
