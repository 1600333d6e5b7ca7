/*
 * Persists one operation that a service's specification declares, and compares it with operations
 * from the central repository or from other services. The type column picks which group of columns
 * is meaningful: path, method, content type and response code for OpenAPI; operation, channel and
 * action for AsyncAPI; operation type and name for GraphQL SDL; and package, service and rpc for
 * protobuf. Each public method dispatches on that type case-insensitively and throws for any other
 * value. Every match also requires this row to be covered. The parent specification is fetched
 * lazily, so reading its specId may need an open persistence context.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.AsyncApiServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GraphQLServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GrpcGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.OpenApiServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation
import io.ralraro.insights.backend.internal.models.enums.CoverageStatus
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
 * Most columns are nullable so that a row only fills the group belonging to its type. The
 * constructor defaults of empty string or zero apply only to instances built in code.
 */
@Entity
@Table(name = "service_specification_operation")
class ServiceSpecificationOperation(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "operation_key")
    var operationKey: String = "",

    @Column(name = "type")
    var type: String = "",

    @Column(name = "path")
    var path: String? = "",

    @Column(name = "method")
    var method: String? = "",

    @Column(name = "request_content_type")
    var requestContentType: String? = null,

    @Column(name = "response_code")
    var responseCode: Int? = 0,

    @Column(name = "async_operation")
    var asyncOperation: String? = "",

    @Column(name = "async_channel")
    var asyncChannel: String? = "",

    @Column(name = "async_action")
    var asyncAction: String? = "",

    @Column(name = "graphql_operation_type")
    var graphQLOperationType: String? = null,

    @Column(name = "graphql_operation_name")
    var graphQLOperationName: String? = null,

    @Column(name = "grpc_package_name")
    var grpcPackageName: String? = null,

    @Column(name = "grpc_service")
    var grpcService: String? = null,

    @Column(name = "grpc_rpc")
    var grpcRpc: String? = null,

    @Column(name = "count")
    var count: Int = 0,

    @Column(name = "coverage_status")
    var coverageStatus: String? = null,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_specification_id")
    var specification: ServiceSpecification
) {
    /**
     * A null coverageStatus, or any text other than the COVERED value, counts as not covered. The
     * comparison is exact and case-sensitive.
     */
    val isCovered: Boolean
        get() = coverageStatus == CoverageStatus.COVERED.value

    val isNotCovered: Boolean
        get() = !isCovered

    /**
     * Builds the graph DTO for this row's type and passes a fixed lowercase type literal rather
     * than the stored text. For example, a stored "OpenAPI" becomes "openapi". Null fields become
     * empty strings, and a null response code becomes 0. Every branch either returns a DTO or
     * throws through error(), so the nullable result is never null here.
     */
    fun toServiceGraphOperation(specId: String, serviceId: String, protocol: String): ServiceGraphOperation? =
        when (type.lowercase()) {
            SPEC_TYPE_OPENAPI -> OpenApiServiceGraphOperation(
                specId,
                serviceId,
                operationKey,
                SPEC_TYPE_OPENAPI,
                protocol.lowercase(),
                path.orEmpty(),
                method.orEmpty(),
                requestContentType,
                responseCode ?: 0
            )

            SPEC_TYPE_ASYNCAPI -> AsyncApiServiceGraphOperation(
                specId,
                serviceId,
                operationKey,
                SPEC_TYPE_ASYNCAPI,
                protocol.lowercase(),
                asyncOperation.orEmpty(),
                asyncChannel.orEmpty(),
                asyncAction.orEmpty()
            )

            SPEC_TYPE_GRAPHQL -> GraphQLServiceGraphOperation(
                specId,
                serviceId,
                operationKey,
                SPEC_TYPE_GRAPHQL,
                protocol.lowercase(),
                graphQLOperationType.orEmpty(),
                graphQLOperationName.orEmpty()
            )

            SPEC_TYPE_PROTOBUF -> GrpcGraphOperation(
                specId,
                serviceId,
                operationKey,
                SPEC_TYPE_PROTOBUF,
                protocol.lowercase(),
                grpcPackageName.orEmpty(),
                grpcService.orEmpty(),
                grpcRpc.orEmpty()
            )

            else -> error("Unsupported ServiceSpecificationOperation type: $type")
        }

    /**
     * Reports whether this covered operation satisfies a central repository operation. OpenAPI
     * rows use the field or key comparison below. The other three types need equal operation keys.
     * An unknown type throws before coverage is checked, because the when selects the else branch
     * first.
     */
    fun providesCentralRepoOperation(centralRepoOperation: CentralRepoSpecificationOperation): Boolean {
        return when (type.lowercase()) {
            SPEC_TYPE_OPENAPI -> isCovered && matchesOpenApiOperation(
                specId = centralRepoOperation.specification.specId,
                path = centralRepoOperation.path,
                method = centralRepoOperation.method,
                responseCode = centralRepoOperation.responseCode,
                operationKey = centralRepoOperation.operationKey,
                requestContentType = centralRepoOperation.requestContentType
            )
            SPEC_TYPE_ASYNCAPI -> isCovered && centralRepoOperation.operationKey == operationKey
            SPEC_TYPE_GRAPHQL -> isCovered && centralRepoOperation.operationKey == operationKey
            SPEC_TYPE_PROTOBUF -> isCovered && centralRepoOperation.operationKey == operationKey
            else -> throw IllegalStateException("Unsupported ServiceSpecificationOperation type: $type")
        }
    }

    /**
     * Uses the same rules as providesCentralRepoOperation except for AsyncAPI. There the central
     * operation must sit on the same spec, operation and channel with the opposite action. For
     * example, a central "send" requires this row's action to be "receive".
     */
    fun stubsCentralRepoOperation(centralRepoOperation: CentralRepoSpecificationOperation): Boolean {
        return when (type.lowercase()) {
            SPEC_TYPE_OPENAPI -> isCovered && matchesOpenApiOperation(
                specId = centralRepoOperation.specification.specId,
                path = centralRepoOperation.path,
                method = centralRepoOperation.method,
                responseCode = centralRepoOperation.responseCode,
                operationKey = centralRepoOperation.operationKey,
                requestContentType = centralRepoOperation.requestContentType
            )
            SPEC_TYPE_ASYNCAPI -> isCovered && stubsAsyncApiOperation(
                specId = centralRepoOperation.specification.specId,
                otherType = centralRepoOperation.type,
                asyncOperation = centralRepoOperation.asyncOperation,
                asyncChannel = centralRepoOperation.asyncChannel,
                asyncAction = centralRepoOperation.asyncAction
            )
            SPEC_TYPE_GRAPHQL -> isCovered && centralRepoOperation.operationKey == operationKey
            SPEC_TYPE_PROTOBUF -> isCovered && centralRepoOperation.operationKey == operationKey
            else -> throw IllegalStateException("Unsupported ServiceSpecificationOperation type: $type")
        }
    }

    /**
     * Applies the stubbing rules to another service's operation instead of a central one. For
     * AsyncAPI, a "receive" row here provides for a stubbed "send" row with matching spec,
     * operation and channel. The stubbed operation's lazy specification is read for its specId.
     */
    fun providesFor(stubbedOperation: ServiceSpecificationOperation): Boolean {
        return when (type.lowercase()) {
            SPEC_TYPE_OPENAPI -> isCovered && matchesOpenApiOperation(
                specId = stubbedOperation.specification.specId,
                path = stubbedOperation.path,
                method = stubbedOperation.method,
                responseCode = stubbedOperation.responseCode,
                operationKey = stubbedOperation.operationKey,
                requestContentType = stubbedOperation.requestContentType
            )
            SPEC_TYPE_ASYNCAPI -> isCovered && stubsAsyncApiOperation(
                specId = stubbedOperation.specification.specId,
                otherType = stubbedOperation.type,
                asyncOperation = stubbedOperation.asyncOperation,
                asyncChannel = stubbedOperation.asyncChannel,
                asyncAction = stubbedOperation.asyncAction
            )
            SPEC_TYPE_GRAPHQL -> isCovered && stubbedOperation.operationKey == operationKey
            SPEC_TYPE_PROTOBUF -> isCovered && stubbedOperation.operationKey == operationKey
            else -> throw IllegalStateException("Unsupported ServiceSpecificationOperation type: $type")
        }
    }

    // With content types on both sides the operation keys decide; otherwise spec, path, method and response code must match.
    private fun matchesOpenApiOperation(
        specId: String?,
        path: String?,
        method: String?,
        responseCode: Int?,
        operationKey: String?,
        requestContentType: String?
    ): Boolean {
        // A blank or null content type on either side counts as absent. For example, this row with
        // "application/json" against another with null falls to the field comparison.
        return if (!requestContentType.isNullOrBlank() && !this.requestContentType.isNullOrBlank()) {
            operationKey == this.operationKey
        } else {
            // The comparison is exact and case-sensitive: "GET" does not equal "get", and null
            // equals only null. A row with responseCode 200 matches another with 200 only when
            // path, method and spec id also agree.
            specification.specId == specId &&
                path == this.path &&
                method == this.method &&
                responseCode == this.responseCode
        }
    }

    /**
     * Tests whether this AsyncAPI row is the counterpart of another operation on the same spec,
     * operation and channel with the opposite action. The other operation's type is passed in, so
     * a non-AsyncAPI row never matches.
     */
    private fun stubsAsyncApiOperation(
        specId: String,
        otherType: String,
        asyncOperation: String?,
        asyncChannel: String?,
        asyncAction: String?
    ): Boolean {
        // A stub answers the opposite action: "send" pairs with "receive", anything else with "send".
        val expectedSwappedAction = if (asyncAction?.lowercase() == ASYNC_ACTION_SEND) ASYNC_ACTION_RECEIVE else ASYNC_ACTION_SEND
        // The type and action comparisons ignore case, while the spec id, operation and channel
        // must be exactly equal. For example, another action "SEND" expects "receive", so this
        // row's "Receive" matches. A null action on the other side expects "send".
        return otherType.equals(this.type, ignoreCase = true) &&
            specId == specification.specId &&
            asyncOperation == this.asyncOperation &&
            asyncChannel == this.asyncChannel &&
            expectedSwappedAction.equals(this.asyncAction, ignoreCase = true)
    }
}
