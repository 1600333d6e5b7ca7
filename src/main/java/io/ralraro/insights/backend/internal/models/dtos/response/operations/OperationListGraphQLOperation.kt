/*
 * Carries an operation type and name beside the specification, type, counts and repo URL lists,
 * which it overrides and forwards to OperationListOperation's constructor.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

/**
 * As a data class, equals, hashCode and copy cover all eight constructor properties; omitted
 * counts are zero and omitted URL lists empty.
 */
data class OperationListGraphQLOperation(
    override val specification: String,
    override val specType: String,
    val operationType: String,
    val operationName: String,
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
