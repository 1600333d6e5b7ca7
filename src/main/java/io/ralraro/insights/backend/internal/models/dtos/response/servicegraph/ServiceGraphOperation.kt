/*
 * Abstract base holding the identity and protocol fields that the gRPC and OpenAPI operation DTOs
 * override.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

abstract class ServiceGraphOperation(
    open val specId: String,
    open val serviceId: String,
    open val operationKey: String,
    open val specType: String,
    open val protocol: String
)
