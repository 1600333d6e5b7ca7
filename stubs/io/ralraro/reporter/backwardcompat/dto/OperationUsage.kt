/*
 * Stand-in for the maker's reporter library, which is served nowhere: the request in which a
 * client asks which services consume operations of a central repository specification, and the
 * answer per operation, with only the fields this backend reads.
 */
package io.ralraro.reporter.backwardcompat.dto

data class ConsumerOfEndpointRequest(
    val centralRepoUrl: String,
    val specPath: String,
    val operations: List<String>,
)

data class OperationUsageResponse(
    val operation: String,
    val consumers: List<OperationConsumer>,
)

data class OperationConsumer(
    val repoId: String,
    val repoName: String,
    val repoUrl: String,
    val branch: String,
    val count: Int,
)
