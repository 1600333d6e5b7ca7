/*
 * Orders graph operations by operationKey, ascending, through compareValues, so a null key sorts
 * before any non-null key.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation

import kotlin.comparisons.compareValues

class OperationKeyComparator : Comparator<ServiceGraphOperation> {
    override fun compare(
        a: ServiceGraphOperation,
        b: ServiceGraphOperation
    ): Int = compareValues(a.operationKey, b.operationKey)
}
