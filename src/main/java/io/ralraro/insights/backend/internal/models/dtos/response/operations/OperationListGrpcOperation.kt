/*
 * Carries a package, service and rpc name beside the specification, type, counts and repo URL
 * lists, which it overrides and forwards to OperationListOperation's constructor.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

/**
 * Leaving out test or stub data gives zero counts and empty URL lists, so only the five strings
 * are required.
 */
data class OperationListGrpcOperation(
    override val specification: String,
    override val specType: String,
    val packageName: String,
    val service: String,
    val rpc: String,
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
