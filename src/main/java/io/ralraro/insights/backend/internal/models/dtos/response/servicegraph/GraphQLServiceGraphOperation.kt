/*
 * Models a GraphQL service graph operation by operation type and name, and passes spec, service,
 * key, type and protocol up to ServiceGraphOperation.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class GraphQLServiceGraphOperation(
    override val specId: String,
    override val serviceId: String,
    override val operationKey: String,
    override val specType: String,
    override val protocol: String,
    val operationType: String,
    val operationName: String
) : ServiceGraphOperation(specId, serviceId, operationKey, specType, protocol)
