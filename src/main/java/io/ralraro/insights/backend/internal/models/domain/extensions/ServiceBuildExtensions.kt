package io.ralraro.insights.backend.internal.models.domain.extensions

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild

/**
 * A build posted as CTRF stores its reports with a top-level "results" object; legacy builds store
 * plain lists of specification reports.
 */
fun ServiceBuild.isCtrfBuild(objectMapper: ObjectMapper): Boolean =
    listOfNotNull(apiCoverageReportData, stubUsageReportData).any {
        runCatching { objectMapper.readTree(it)?.has("results") == true }.getOrDefault(false)
    }
