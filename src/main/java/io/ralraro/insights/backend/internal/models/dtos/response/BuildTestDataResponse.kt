/*
 * Bundles a service's test data records for an organisation, optionally adding CTRF build data and
 * its specification row.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import io.ralraro.insights.backend.internal.models.domain.SpecificationRow

data class BuildTestDataResponse(
    val serviceId: Long,
    val orgId: String,
    val testDataRecords: List<TestDataRecord>,
    val ctrfBuildData: CtrfBuildData? = null,
    val specification: SpecificationRow? = null
)
