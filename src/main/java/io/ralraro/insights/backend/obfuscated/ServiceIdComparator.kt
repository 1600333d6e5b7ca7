/*
 * Orders service nodes by service id, ascending, using compareValues; a null id, if present, sorts
 * first.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode

import kotlin.comparisons.compareValues

class ServiceIdComparator : Comparator<ServiceNode> {
    override fun compare(
        a: ServiceNode,
        b: ServiceNode
    ): Int {
        return compareValues(a.serviceId, b.serviceId)
    }
}
