/*
 * Asks for an organization's data up to an end date; branch may be null.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import java.time.ZonedDateTime

data class LatestOrgDataRequest(
    val orgId: String,
    val endDate: ZonedDateTime,
    val branch: String?
)
