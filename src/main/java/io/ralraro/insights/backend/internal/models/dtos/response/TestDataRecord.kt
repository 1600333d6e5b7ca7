/*
 * Holds one stored test-data record: nullable data and config maps, Joda creation and update
 * times, and caller details.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import org.joda.time.DateTime

data class TestDataRecord (
	val testData: Map<String, Any>?,
	val ralraroConfig: Map<String, Any>?,
	val createdTs: DateTime,
	val updatedTs: DateTime,
	val metadata: Map<String, String>?,
	val licensee: String?,
	val sourceIP: String?
)
