/*
 * Stores one operation of a specification as a single table row with columns for OpenAPI,
 * AsyncAPI, GraphQL and protobuf metadata. The type column picks which group of columns is read.
 * Each row points back lazily to its CentralRepoSpecification, whose operations set is mapped by
 * the specification field here. toOperationListOperation builds one of four response DTOs from the
 * row. It fills null metadata with empty strings, or zero for the response code, and passes
 * through the counts and repository lists that the caller supplies.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.response.operations.OperationListAsyncApiOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.OperationListGraphQLOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.OperationListGrpcOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.OperationListOpenApiOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.OperationListOperation
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

/**
 * The metadata columns are nullable but start with mixed defaults. Some start as "" or 0, while
 * requestContentType and the GraphQL and gRPC columns start as null. The conversion below handles
 * both.
 */
@Entity
@Table(name = "central_repo_specification_operation")
class CentralRepoSpecificationOperation(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0L,

    @Column(name = "operation_key")
    var operationKey: String = "",

    @Column(name = "type")
    var type: String = "",

    // OpenAPI metadata
    @Column(name = "path")
    var path: String? = "",

    @Column(name = "method")
    var method: String? = "",

    @Column(name = "request_content_type")
    var requestContentType: String? = null,

    @Column(name = "response_code")
    var responseCode: Int? = 0,

    // AsyncAPI metadata
    @Column(name = "async_operation")
    var asyncOperation: String? = "",

    @Column(name = "async_channel")
    var asyncChannel: String? = "",

    @Column(name = "async_action")
    var asyncAction: String? = "", // "send" or "receive"

    // GraphQL metadata
    @Column(name = "graphql_operation_type")
    var graphQLOperationType: String? = null,

    @Column(name = "graphql_operation_name")
    var graphQLOperationName: String? = null,

    // Protobuf metadata
    @Column(name = "grpc_package_name")
    var grpcPackageName: String? = null,

    @Column(name = "grpc_service")
    var grpcService: String? = null,

    @Column(name = "grpc_rpc")
    var grpcRpc: String? = null,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "central_repo_specification_id")
    var specification: CentralRepoSpecification,
) {
    /**
     * None of the parameters are read from this entity. The result's specType field is the
     * caller's specType, which can differ from this row's own type column.
     */
    fun toOperationListOperation(
        specification: String,
        specType: String,
        testCount: Int,
        testRepoUrl: List<String>,
        stubCount: Int,
        stubRepoUrl: List<String>
    ): OperationListOperation {
        // type is lowercased before matching, so "OpenAPI" also selects the OpenAPI branch. Any
        // value matching none of the four constants reaches else and throws IllegalStateException.
        // That includes "", which is the field's default.
        return when (type.lowercase()) {
            // requestContentType is passed on as-is and may stay null, while a null responseCode
            // becomes 0.
            SPEC_TYPE_OPENAPI -> OperationListOpenApiOperation(
                specification = specification,
                specType = specType,
                path = this.path ?: "",
                method = this.method ?: "",
                requestContentType = this.requestContentType,
                responseCode = this.responseCode ?: 0,
                testCount = testCount,
                testRepoUrl = testRepoUrl,
                stubCount = stubCount,
                stubRepoUrl = stubRepoUrl
            )

            // Selected by "graphqlsdl", not by PROTOCOL_GRAPHQL's "graphql". A null operation type
            // or name becomes "".
            SPEC_TYPE_GRAPHQL -> OperationListGraphQLOperation(
                specification = specification,
                specType = specType,
                operationType = this.graphQLOperationType ?: "",
                operationName = this.graphQLOperationName ?: "",
                testCount = testCount,
                testRepoUrl = testRepoUrl,
                stubCount = stubCount,
                stubRepoUrl = stubRepoUrl
            )

            // Channel, operation and action each fall back to "" when null.
            SPEC_TYPE_ASYNCAPI -> OperationListAsyncApiOperation(
                specification = specification,
                specType = specType,
                asyncOperation = this.asyncOperation ?: "",
                asyncChannel = this.asyncChannel ?: "",
                asyncAction = this.asyncAction ?: "",
                testCount = testCount,
                testRepoUrl = testRepoUrl,
                stubCount = stubCount,
                stubRepoUrl = stubRepoUrl
            )

            // Selected by "protobuf", and the DTO is the gRPC variant. Package, service and rpc
            // fall back to "" when null.
            SPEC_TYPE_PROTOBUF -> OperationListGrpcOperation(
                specification = specification,
                specType = specType,
                packageName = this.grpcPackageName ?: "",
                service = this.grpcService ?: "",
                rpc = this.grpcRpc ?: "",
                testCount = testCount,
                testRepoUrl = testRepoUrl,
                stubCount = stubCount,
                stubRepoUrl = stubRepoUrl
            )

            else -> throw IllegalStateException("Unsupported CentralRepoSpecificationOperation type: $type")
        }
    }
}
