/*
 * Carries the async operation, channel and action strings beside the specification, type, counts
 * and repo URL lists, which it overrides and passes to OperationListOperation's constructor.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

/**
 * Counts default to zero and URL lists to empty, so an entry can be built from its five strings
 * alone.
 */
data class OperationListAsyncApiOperation(
    override val specification: String,
    override val specType: String,
    val asyncOperation: String,
    val asyncChannel: String,
    val asyncAction: String,
    override val testCount: Int = 0,
    override val testRepoUrl: List<String> = emptyList(),
    override val stubCount: Int = 0,
    override val stubRepoUrl: List<String> = emptyList()

) : OperationListOperation(
    specification,
    specType,
    testCount,
    testRepoUrl,
    stubCount,
    stubRepoUrl
    )
