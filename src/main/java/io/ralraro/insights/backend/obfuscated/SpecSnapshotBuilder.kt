/*
 * Turns the specifications of a list of services into one SpecSnapshot per spec id, returned in a
 * map keyed by that id. Specifications that share a specId across services are merged before
 * counting. Each count removes duplicates by operationKey, so one operation seen in two services
 * counts once.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.dtos.service.SpecSnapshot
import io.ralraro.insights.backend.internal.models.enums.SpecMode

class SpecSnapshotBuilder(private val services: List<Service>) {
    fun buildSnapshots(): Map<String, SpecSnapshot> {
        val specifications = services.flatMap { it.specifications }

        // One snapshot per spec id, counting distinct operations by operation key
        return specifications.groupBy { it.specId }.map { (specId, specGroup) ->
            val providedOperations = specGroup
                .filter { it.mode == SpecMode.PROVIDE }
                .flatMap { it.operations }
                .distinctBy { it.operationKey }
                .size

            // Covered and uncovered counts remove duplicates separately, so a key can count in
            // both. For example, two CONSUME specs sharing key K, one covered and one not, give
            // uncovered 1 and covered 1. Specs in any mode other than PROVIDE or CONSUME are in no
            // count.
            val uncoveredConsumedOperations = specGroup
                .filter { it.mode == SpecMode.CONSUME }
                .flatMap { it.operations }
                .filter { operation -> operation.isNotCovered }
                .distinctBy { it.operationKey }
                .size

            val coveredConsumedOperations = specGroup
                .filter { it.mode == SpecMode.CONSUME }
                .flatMap { it.operations }
                .filter { operation -> operation.isCovered }
                .distinctBy { it.operationKey }
                .size

            specId to SpecSnapshot(
                specId,
                providedOperations,
                uncoveredConsumedOperations,
                coveredConsumedOperations,
            )
        }.toMap()
    }
}
