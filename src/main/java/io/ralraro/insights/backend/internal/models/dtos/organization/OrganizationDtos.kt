/*
 * Request and response bodies for organization details, coverage thresholds and member management.
 */
package io.ralraro.insights.backend.internal.models.dtos.organization

data class OrgInfo(val id: String, val name: String)

data class OrgDetails(
    val id: String,
    val name: String,
    val minCoverageThreshold: Int,
    val maxMissedEndpointsThreshold: Int,
)

data class OrgDetailsWithLicenseConfig(
    val id: String,
    val name: String,
    val minCoverageThreshold: Int,
    val maxMissedEndpointsThreshold: Int,
    val seatCountUsageThresholdPercentages: List<Int>,
)

/**
 * Both thresholds default to 0 when omitted, while the percentage list defaults to null rather
 * than an empty list.
 */
data class OrgUpdateRequestBody(
    val name: String,
    val minCoverageThreshold: Int = 0,
    val maxMissedEndpointsThreshold: Int = 0,
    val seatCountUsageThresholdPercentages: List<Int>? = null,
)

data class BulkRemoveUsersRequest(val userIds: List<String>)

data class InviteUsersRequest(val emails: List<String>)

/**
 * Counts of addresses invited, addresses already in the organization, and invitations that failed.
 */
data class InviteUsersResponse(val invited: Int, val alreadyInOrg: Int, val failed: Int)
