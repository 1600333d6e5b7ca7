/*
 * Serves two read endpoints that return operation data for one organization over a date range and
 * a branch taken from the request. Each handler applies the same three-way authorization
 * expression and binds OrgDataRequest from the query parameters. It converts the start and end
 * dates through DateConverter and hands them to OperationService with orgId and branch, then wraps
 * the returned list in a 200 response. The two handlers differ only in path, timer name, the
 * service method called and the element type of the list.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.dtos.request.OrgDataRequest
import io.ralraro.insights.backend.internal.models.dtos.response.operations.CentralRepoOperationList
import io.ralraro.insights.backend.internal.models.dtos.response.operations.LegacyCentralRepoOperationList
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.OperationsController")
class OperationsController(private val operationService: OperationService) {

    /**
     * The unversioned path returns LegacyCentralRepoOperationList elements; the /api/v2 path below
     * takes identical inputs but returns CentralRepoOperationList.
     */
    @GetMapping(value = ["/api/contracts/operations"])
    @Timed(value = "ralraro.operations.granular", description = "Time taken to get operation stats granular")
    @PreAuthorize("""
            @authenticationService.isDemoOrg(#request.orgId) 
            or @authenticationService.canViewOrg(authentication, #request.orgId) 
            or @authenticationService.validateServiceAccountLicenseBelongsToOrg(#authorization, #request.orgId)
            """)
    /**
     * The header is not required, so a caller with a session can omit it and still pass through
     * the first two checks.
     */
    fun getGranularOperations(
        @P("authorization") @RequestHeader(name = "authorization", required = false) authorization: String?,
        @P("authentication") authentication: Authentication?,
        @P("request") request: OrgDataRequest
    ): ResponseEntity<List<LegacyCentralRepoOperationList>> {
        // Both dates go through the same converter, so start and end follow one format rule; orgId
        // and branch pass through unchanged.
        val operations = operationService.getGranularOperations(
            orgId = request.orgId,
            startDate = DateConverter.toDateTime(request.startDate),
            endDate = DateConverter.toDateTime(request.endDate),
            branch = request.branch,
        )

        return ResponseEntity.ok(operations)
    }

    @GetMapping(value = ["/api/v2/contracts/operations"])
    @Timed(value = "ralraro.operations.list", description = "Time taken to get operation list")
    @PreAuthorize("""
            @authenticationService.isDemoOrg(#request.orgId) 
            or @authenticationService.canViewOrg(authentication, #request.orgId) 
            or @authenticationService.validateServiceAccountLicenseBelongsToOrg(#authorization, #request.orgId)
            """)
    fun getOperationList(
        @P("authorization") @RequestHeader(name = "authorization", required = false) authorization: String?,
        @P("authentication") authentication: Authentication?,
        @P("request") request: OrgDataRequest
    ): ResponseEntity<List<CentralRepoOperationList>> {
        val operations = operationService.getOperationList(
            orgId = request.orgId,
            startDate = DateConverter.toDateTime(request.startDate),
            endDate = DateConverter.toDateTime(request.endDate),
            branch = request.branch,
        )

        return ResponseEntity.ok(operations)
    }
}
