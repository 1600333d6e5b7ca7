/*
 * Provides read-only JSON endpoints under /api for build history. They cover a repository's build
 * list, test data for one service and spec, a spec's mock usage and the latest central-repository
 * build for a set of specs. Each method delegates to BuildReportService or BuildTestDataService
 * and returns the result with status 200. Every endpoint uses the same access rule: the org must
 * be the demo org, or the caller must be allowed to view it. The @P names let that expression
 * refer to #orgId, and the nullable Authentication means a call with no login can still pass the
 * demo check.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockUsageResponse
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@Qualifier("ralraro.BuildDetailsController")
@RestController
@RequestMapping("/api")
class BuildDetailsController(
    private val buildService: BuildReportService,
    private val testDataService: BuildTestDataService,
) {

    /**
     * Logger used by the two endpoints that report their own duration and result size.
     */
    private val log = LoggerFactory.getLogger(BuildDetailsController::class.java)

    @Timed(value = "ralraro.builds.list", description = "Time taken to list builds")
    @GetMapping("/builds")
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    fun getBuilds(
        @P("authentication") authentication: Authentication?,
        @RequestParam("repoId") repoId: String,
        @P("orgId") @RequestParam("orgId") orgId: String,
        @RequestParam(name = "limit", defaultValue = "50") limit: Int,
        @RequestParam(name = "specIds", required = false) specIds: List<String>? = null,
        @RequestParam(name = "mode", required = false) mode: String? = null,
    ): ResponseEntity<BuildListResponse> {
        val startTime = System.currentTimeMillis()
        // Timing wraps only the service call, so the logged duration excludes request binding,
        // security checks and response serialization.
        val response = buildService.listBuilds(repoId, orgId, limit, mode, specIds)
        val duration = System.currentTimeMillis() - startTime
        // The build count in the log is the number of entries in response.builds, which can be at
        // most the limit only if the service enforces it.
        log.info("[controller] getBuildsForService - orgId: $orgId, repoId: $repoId, duration: ${duration}ms, builds: ${response.builds.size}")
        return ResponseEntity.ok(response)
    }

    @Timed(value = "ralraro.builds.test-data", description = "Time taken to get build test data")
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    @GetMapping("/builds/{serviceId}")
    fun getBuildTestData(
        @P("authentication") authentication: Authentication?,
        @P("serviceId") @PathVariable("serviceId") serviceId: Long,
        @P("orgId") @RequestParam("orgId") orgId: String,
        @P("specId") @RequestParam("specId") specId: String,
    ): ResponseEntity<BuildTestDataResponse> {
        val startTime = System.currentTimeMillis()
        // serviceId comes from the path, while orgId and specId are required query parameters;
        // Spring rejects a request missing either with 400 before the method runs.
        val response = testDataService.getTestData(serviceId, orgId, specId)
        val duration = System.currentTimeMillis() - startTime
        log.info("[controller] getBuildTestData - orgId: $orgId, serviceId: $serviceId, duration: ${duration}ms, records: ${response.testDataRecords.size}")
        return ResponseEntity.ok(response)
    }

    @Timed(value = "ralraro.services.mock-usage", description = "Time taken to get mock usage")
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    @GetMapping("/builds/{serviceId}/specs/{specId}/mockUsage")
    fun getMockUsage(
        @P("authentication") authentication: Authentication?,
        @PathVariable("serviceId") serviceId: Long,
        @PathVariable("specId") specId: String,
        @P("orgId") @RequestParam("orgId") orgId: String,
    ): ResponseEntity<MockUsageResponse> = ResponseEntity.ok(buildService.getMockUsage(serviceId, specId, orgId))

    /**
     * specIds is required and is bound by Spring from repeated or comma-separated query values.
     * branch is passed as null when the parameter is absent.
     */
    @Timed(value = "ralraro.centralrepo.latest-build", description = "Time taken to get latest central repo build info")
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    @GetMapping("/centralRepo/latestBuild")
    fun getLatestCentralRepoBuild(
        @P("authentication") authentication: Authentication?,
        @P("orgId") @RequestParam("orgId") orgId: String,
        @RequestParam("specIds") specIds: List<String>,
        @RequestParam(name = "branch", required = false) branch: String? = null,
    ): ResponseEntity<LatestCentralRepoBuildResponse> = ResponseEntity.ok(buildService.getLatestCentralRepoBuild(orgId, specIds, branch))

}
