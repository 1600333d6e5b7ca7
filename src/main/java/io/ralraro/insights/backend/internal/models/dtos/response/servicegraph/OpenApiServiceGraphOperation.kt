/*
 * Describes an OpenAPI operation in the service graph by path, method and response code, on top of
 * the shared base fields.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Jackson leaves out null properties when writing JSON, so a requestContentType left at its null
 * default does not appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OpenApiServiceGraphOperation(
    override val specId: String,
    override val serviceId: String,
    override val operationKey: String,
    override val specType: String,
    override val protocol: String,
    val path: String,
    val method: String,
    val requestContentType: String? = null,
    val responseCode: Int
) : ServiceGraphOperation(specId, serviceId, operationKey, specType, protocol)
