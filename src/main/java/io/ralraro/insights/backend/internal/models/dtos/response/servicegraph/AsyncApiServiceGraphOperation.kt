/*
 * Models an AsyncAPI service graph operation by operation, channel and action, and passes spec,
 * service, key, type and protocol up to ServiceGraphOperation.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class AsyncApiServiceGraphOperation(
    override val specId: String,
    override val serviceId: String,
    override val operationKey: String,
    override val specType: String,
    override val protocol: String,
    val operation: String,
    val channel: String,
    val action: String
) : ServiceGraphOperation(specId, serviceId, operationKey, specType, protocol)
