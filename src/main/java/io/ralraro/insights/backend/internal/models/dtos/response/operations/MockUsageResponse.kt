package io.ralraro.insights.backend.internal.models.dtos.response.operations

import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData

data class MockServiceSpecificationOperation(
    val operationKey: String,
    val method: String,
    val path: String,
    val responseCode: Int,
    val count: Int,
)

/**
 * Stub usage of one specification by a service: per-operation counts for legacy builds, or the
 * stored stub usage report for CTRF builds.
 */
data class MockUsageResponse(
    val specId: String,
    val repoUrl: String?,
    val branch: String?,
    val specPath: String,
    val specType: String,
    val operations: List<MockServiceSpecificationOperation> = emptyList(),
    val stubUsageReport: CtrfBuildData? = null,
) {
    companion object {
        fun emptyLegacyBuildResponse() = MockUsageResponse("", null, null, "", "")
    }
}
