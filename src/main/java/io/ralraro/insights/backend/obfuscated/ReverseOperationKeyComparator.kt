/*
 * Orders graph operations by operationKey, descending, by swapping the arguments to compareValues,
 * so a null key sorts last.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation

import kotlin.comparisons.compareValues

class ReverseOperationKeyComparator : Comparator<ServiceGraphOperation> {
    override fun compare(
        a: ServiceGraphOperation,
        b: ServiceGraphOperation
    ): Int = compareValues(b.operationKey, a.operationKey)
}
