/*
 * Pairs the prior week's snapshots keyed by string with results grouped under integer keys.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot

data class SnapshotAccumulation(
    val snapshot: Map<String, ServiceSnapshot>,
    val result: Map<Int, List<ServiceSnapshot>>
)
