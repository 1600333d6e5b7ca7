/*
 * Pairs a repository branch's identity, build definition id, service type and creation time with
 * its operations, as Operation items.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

import java.time.ZonedDateTime

data class LegacyCentralRepoOperationList(
	val repoId: String,
	val repo: String,
	val repoUrl: String,
	val branch: String,
	val buildDefinitionId: String,
	val createdAt: ZonedDateTime,
	val serviceType: String,
	val operations: List<Operation>
)
