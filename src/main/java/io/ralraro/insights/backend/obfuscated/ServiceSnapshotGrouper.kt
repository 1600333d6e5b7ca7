/*
 * Builds a week-by-week view of service snapshots in which each week carries forward every
 * repository seen so far. The baseline services and the weekly services are both turned into
 * snapshots keyed by repoId, and the weekly ones are bucketed by weekIndex. groupSnapshotsByWeek
 * then folds over weekIndices in order, merging each week's snapshots over the previous week's
 * result so that the merged list becomes the next week's base. Weekly services whose weekIndex is
 * absent from weekIndices never appear in the result.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot

class ServiceSnapshotGrouper(
    private val weekIndices: List<Int>,
    private val weekServices: List<Service>,
    private val services: List<Service>,
) {

    fun groupSnapshotsByWeek(): Map<Int, List<ServiceSnapshot>> {
        val snapshots = services.map(Service::buildSnapshot).associateByTo(LinkedHashMap(), ServiceSnapshot::repoId)

        val servicesByWeek = LinkedHashMap<Int?, MutableList<Service>>()
        for (service in weekServices) {
            servicesByWeek.getOrPut(service.weekIndex) { mutableListOf() }.add(service)
        }

        val snapshotsByWeek = LinkedHashMap<Int?, Map<String, ServiceSnapshot>>()
        for ((week, weekServiceList) in servicesByWeek) {
            snapshotsByWeek[week] = weekServiceList.associate { it.repoId to it.buildSnapshot() }
        }

        // Each week starts from the previous week's snapshots, replaced by any services reported in that week.
        return weekIndices.fold(SnapshotAccumulation(snapshot = snapshots, result = emptyMap())) { acc, weekIndex ->
            val weekMap = snapshotsByWeek[weekIndex] ?: emptyMap()
            val list = mergeSnapshots(weekMap, acc.snapshot)
            SnapshotAccumulation(
                snapshot = list.associateBy { it.repoId },
                result = acc.result + mapOf(weekIndex to list)
            )
        }.result
    }

    private fun mergeSnapshots(
        weekSnapshots: Map<String, ServiceSnapshot>,
        previousWeek: Map<String, ServiceSnapshot>,
    ): List<ServiceSnapshot> {
        // The set union keeps the previous repos first, in their order, and then adds repos that
        // are new this week. For example, previous {a,b} and week {b,c} give [a, b taken from the
        // week, c].
        val keys = previousWeek.keys + weekSnapshots.keys
        return keys.map { key ->
            weekSnapshots[key] ?: previousWeek[key]!!
        }
    }
}
