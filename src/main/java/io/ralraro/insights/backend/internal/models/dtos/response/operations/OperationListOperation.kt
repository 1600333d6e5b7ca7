/*
 * Shared shape of operation list entries: spec name and type, plus test and stub counts with their
 * repo URL lists.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

abstract class OperationListOperation(
    open val specification: String,
    open val specType: String,
    open val testCount: Int,
    open val testRepoUrl: List<String>,
    open val stubCount: Int,
    open val stubRepoUrl: List<String>,
)
