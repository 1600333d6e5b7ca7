/*
 * Carries a central repo build's Joda timestamp, spec path and operation count.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.centralrepo

import org.joda.time.DateTime

data class LatestCentralRepoBuildResponse(
	val timestamp: DateTime,
	val specPath: String,
	val totalOperations: Int
)
