/*
 * Per-specification counts for a service build: provided operations, and consumed operations split
 * into covered and uncovered.
 */
package io.ralraro.insights.backend.internal.models.dtos.service

data class SpecSnapshot(
    val specId: String,
    val providedOperations: Int,
    val uncoveredConsumedOperations: Int,
    val coveredConsumedOperations: Int,
)

data class ServiceSnapshot(
    val repoId: String,
    val repoName: String,
    val specs: Map<String, SpecSnapshot>,
)
