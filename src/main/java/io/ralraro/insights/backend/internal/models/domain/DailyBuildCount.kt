package io.ralraro.insights.backend.internal.models.domain

import java.time.LocalDate

/**
 * Projection of the daily build count queries: one row per day with at least one build.
 */
interface DailyBuildCount {
    fun getDate(): LocalDate
    fun getCount(): Long
}

data class DailyBuildCountResponse(
    val centralRepoBuilds: List<DailyBuildCount>,
    val serviceBuilds: List<DailyBuildCount>,
)
