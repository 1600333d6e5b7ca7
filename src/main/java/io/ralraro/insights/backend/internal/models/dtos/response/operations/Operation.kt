package io.ralraro.insights.backend.internal.models.dtos.response.operations

/**
 * One central repository operation in the legacy list, with the repositories that test or stub it.
 */
data class Operation(
    val operationKey: String,
    val specification: String,
    val specType: String,
    val testCount: Int,
    val testRepoUrl: List<String>,
    val stubCount: Int,
    val stubRepoUrl: List<String>,
)
