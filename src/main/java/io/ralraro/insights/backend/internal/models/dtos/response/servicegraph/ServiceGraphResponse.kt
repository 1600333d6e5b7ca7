/*
 * Top-level service graph payload holding the service nodes and a string-to-string protocol map.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class ServiceGraphResponse(
    val services: List<ServiceNode>,
    val allProtocols: Map<String, String>
)
