/*
 * Answers which consumers use given operations of an API spec in an organization. The caller's raw
 * Authorization header is checked by validateLicenseBelongsToOrg against the orgId path value
 * before the body runs. The request's repository URL, spec path and operations are then passed
 * straight to the usage service.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointRequest
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.OperationUsageController")
class OperationUsageController(
    val operationUsageService: OperationUsageService
) {

    @PreAuthorize("@authenticationService.validateLicenseBelongsToOrg(#authorization, #orgId)")
    @PostMapping("/api/orgs/{orgId}/operation/consumers")
    fun findConsumersOfEndpoint(
        @RequestHeader("Authorization") @P("authorization") authorization: String,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: ConsumerOfEndpointRequest
    ): ResponseEntity<List<OperationUsageResponse>> {
        // The service's list is returned unchanged with 200, so an empty list means no consumers
        // were reported rather than an error.
        val responses = operationUsageService.findConsumers(orgId, request.centralRepoUrl, request.specPath, request.operations)
        return ResponseEntity.ok(responses)
    }
}
