/*
 * Makes the keys that identify a service across builds (its repository and the path of its
 * ralraro config) and an operation across specifications and services (the fields of its spec
 * type).
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_ASYNCAPI
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_GRAPHQL
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_PROTOBUF
import io.ralraro.reporter.internal.dto.ctrf.ReportOperation

object ServiceKeyFactory {
    fun serviceIdFor(repoId: String, ralraroConfigPath: String): String = "$repoId:$ralraroConfigPath"

    fun operationKeyFor(specType: String, operation: ReportOperation): String = with(operation) {
        when (specType.lowercase()) {
            SPEC_TYPE_ASYNCAPI -> listOfNotNull(asyncOperation, asyncChannel, asyncAction)
            SPEC_TYPE_GRAPHQL -> listOfNotNull(graphQLOperationType, graphQLOperationName)
            SPEC_TYPE_PROTOBUF -> listOf("${grpcPackageName.orEmpty()}.${grpcService.orEmpty()}/${grpcRpc.orEmpty()}")
            else -> listOfNotNull(method, path, requestContentType, responseCode?.toString())
        }.joinToString(" ")
    }
}
