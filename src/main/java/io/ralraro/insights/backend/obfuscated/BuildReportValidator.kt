/*
 * Checks build reports and throws BadRequestException on failure: one check rejects a report with
 * no properties set, the other gathers every incomplete spec into one message.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReportSpec
import java.util.Objects

object BuildReportValidator {
    private const val ERROR_MESSAGE = "Build report should contain at least one of these 3 properties set: ralraroCoverage, ralraroStubUsage, ralraroCentralRepoReport"
    @JvmStatic
    fun validateAtLeastOneProperty(ralraroCentralRepoReport: Any?, ralraroCoverage: Any?, ralraroStubUsage: Any?) {
        // Throws only when all three values are null; an empty list still counts as set.
        if(listOf(ralraroCentralRepoReport, ralraroCoverage, ralraroStubUsage).all { Objects.isNull(it) })
            throw BadRequestException(ERROR_MESSAGE)
    }

    @JvmStatic
    fun validateSpecReports(buildReportSpecs: List<BuildReportSpec>) {
        val errorMessages = buildReportSpecs
            .filter(BuildReportSpec::isInvalid)
            .map { spec ->
                "The ${spec.reportType} for specification '${spec.specification}' has the following fields missing or null: ${spec.missingFields().joinToString(", ")}"
            }
        // Joins the errors with newlines so every invalid spec is reported in one exception, not
        // just the first.
        if(errorMessages.isNotEmpty()) throw BadRequestException(errorMessages.joinToString("\n"))
    }
}
