/*
 * Asks for an organization's data between a start and end date; branch may be null.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import java.time.ZonedDateTime

data class OrgDataRequest(
    val orgId: String,
    val startDate: ZonedDateTime,
    val endDate: ZonedDateTime,
    val branch: String?
)
