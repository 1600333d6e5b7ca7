/*
 * Carries one build's summary for a response: identity, service, status, time, API coverage,
 * operation count, stub usage and baseline status.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import org.joda.time.DateTime

data class BuildDetails(
    val id: Long,
    val buildNumber: String,
    val serviceName: String,
    val status: String,
    val timestamp: DateTime,
    val apiCoverage: Double,
    val totalOperations: Int,
    val stubUsage: Double,
    val baselineStatus: String
)
