/*
 * Describes a gRPC operation in the service graph by its package, service and rpc names, and
 * passes the shared fields up to the base constructor.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class GrpcGraphOperation(
    override val specId: String,
    override val serviceId: String,
    override val operationKey: String,
    override val specType: String,
    override val protocol: String,
    val packageName: String,
    val service: String,
    val rpc: String
) : ServiceGraphOperation(specId, serviceId, operationKey, specType, protocol)
