/*
 * Packages one service build's stored report JSON with its parsed config and metadata, its
 * timestamps as Joda DateTime, the licensee and the source IP. Both public factories route through
 * one private builder and differ only in which of the build's report strings becomes reportJson.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import org.joda.time.DateTime
import java.time.ZoneOffset

data class CtrfBuildData(
    val reportJson: String?,
    val ralraroConfig: Map<String, Any>?,
    val createdTs: DateTime,
    val updatedTs: DateTime,
    val metadata: Map<String, Any>?,
    val licensee: String?,
    val sourceIP: String?,
) {
    companion object {
        fun buildCoverageReport(serviceBuild: ServiceBuild, objectMapper: ObjectMapper, licensee: String?): CtrfBuildData {
            return fromServiceBuild(serviceBuild.apiCoverageReportData, serviceBuild, objectMapper, licensee)
        }

        fun buildStubUsageReport(serviceBuild: ServiceBuild, objectMapper: ObjectMapper, licensee: String?): CtrfBuildData {
            return fromServiceBuild(serviceBuild.stubUsageReportData, serviceBuild, objectMapper, licensee)
        }

        /**
         * Config and metadata JSON are parsed into maps only when present and stay null otherwise;
         * malformed JSON makes readValue throw, so no object is returned.
         */
        private fun fromServiceBuild(
            reportData: String?,
            build: ServiceBuild,
            objectMapper: ObjectMapper,
            licensee: String?
        ): CtrfBuildData {
            // Timestamps are read as UTC wall-clock values: a stored 10:00 becomes the instant
            // 10:00Z, whose epoch millis build a DateTime in the JVM default zone.
            return CtrfBuildData(
                reportJson = reportData,
                ralraroConfig = build.ralraroConfigJson?.let {
                    objectMapper.readValue(it, object : TypeReference<Map<String, Any>>() {})
                },
                createdTs = build.createdTs.toInstant(ZoneOffset.UTC).let { DateTime(it.toEpochMilli()) },
                updatedTs = build.updatedTs.toInstant(ZoneOffset.UTC).let { DateTime(it.toEpochMilli()) },
                metadata = build.metadataJson?.let {
                    objectMapper.readValue(it, object : TypeReference<Map<String, Any>>() {})
                },
                licensee = licensee,
                sourceIP = build.sourceIP,
            )
        }
    }
}
