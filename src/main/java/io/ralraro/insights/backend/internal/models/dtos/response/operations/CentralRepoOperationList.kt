/*
 * Pairs a repository branch's identity and creation time with its operations, as
 * OperationListOperation items.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

import java.time.ZonedDateTime

data class CentralRepoOperationList(
	val repoId: String,
	val repo: String,
	val repoUrl: String,
	val branch: String,
	val createdAt: ZonedDateTime,
	val operations: List<OperationListOperation>
)
