/*
 * Models one OpenAPI operation list entry by path, method, content type and response code, and
 * forwards the spec, count and repo URL fields to the base.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Jackson omits null properties, so requestContentType is left out of the JSON when it is unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OperationListOpenApiOperation(
    override val specification: String,
    override val specType: String,
    val path: String,
    val method: String,
    val requestContentType: String? = null,
    val responseCode: Int,
    override val testCount: Int = 0,
    override val testRepoUrl: List<String> = emptyList(),
    override val stubCount: Int = 0,
    override val stubRepoUrl: List<String> = emptyList(),
) : OperationListOperation(specification, specType, testCount, testRepoUrl, stubCount, stubRepoUrl)
