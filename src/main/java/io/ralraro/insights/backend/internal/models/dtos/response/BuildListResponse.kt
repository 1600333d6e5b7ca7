/*
 * Returns a page of builds together with a separate total count.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

data class BuildListResponse(
    val builds: List<BuildDetails>,
    val total: Int,
)
