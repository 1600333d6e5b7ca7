/*
 * Describes one service in the service graph by its name, ids and config path, with the operations
 * it provides and consumes for each protocol.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class OpenApiOperations(
    val provides: List<OpenApiServiceGraphOperation>,
    val consumes: List<OpenApiServiceGraphOperation>,
)

data class AsyncApiOperations(
    val provides: List<AsyncApiServiceGraphOperation>,
    val consumes: List<AsyncApiServiceGraphOperation>,
)

data class GraphQLOperations(
    val provides: List<GraphQLServiceGraphOperation>,
    val consumes: List<GraphQLServiceGraphOperation>,
)

data class GrpcOperations(
    val provides: List<GrpcGraphOperation>,
    val consumes: List<GrpcGraphOperation>,
)

/**
 * All four protocol maps share one shape, a provides list and a consumes list per String key, and
 * differ only in the operation type they hold.
 */
data class ServiceNode(
    val name: String,
    val serviceId: String,
    val repoId: String,
    val ralraroConfigPath: String,
    val openApi: Map<String, OpenApiOperations>,
    val asyncApi: Map<String, AsyncApiOperations>,
    val graphQL: Map<String, GraphQLOperations>,
    val grpc: Map<String, GrpcOperations>,
)
