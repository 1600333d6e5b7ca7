/*
 * Accepts build reports pushed by CI in two formats and serves per-day build counts for an
 * organization. The native BuildReport format can arrive on either of two paths, and the CTRF
 * format on /api/builds/reports. Ingestion is allowed only if the authorization header's
 * service-account license belongs to the report's orgId. The license id parsed from that header
 * and the caller's remote address go to BuildReportIngestionService along with the report. Both
 * ingestion methods log the caller's address headers, time the save and reply with the plain
 * string "ok".
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import jakarta.servlet.http.HttpServletRequest
import jakarta.validation.Valid
import java.time.LocalDate
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.BuildReport")
class BuildReportController(
    private val buildReportService: BuildReportIngestionService,
) {

    /**
     * The logger is named after BuildReport rather than this controller, so its lines appear under
     * that category.
     */
    private val log = LoggerFactory.getLogger(BuildReport::class.java)

    @Timed(value = "ralraro.builds.ingestion", description = "Time taken to process build reports")
    @PreAuthorize (
        "@authenticationService.validateServiceAccountLicenseBelongsToOrg(#authorization, #report.orgId)"
    )
    /**
     * Both paths map to the same handler and receive identical treatment.
     */
    @PostMapping("/api/github-build-report", "/api/build-report")
    fun saveBuildReport(
        @P("authorization") @RequestHeader("authorization", required = false) authorization: String?,
        @P("report") @Valid @RequestBody report: BuildReport,
        request: HttpServletRequest
    ): ResponseEntity<*> {
        logRequestInfo(request)
        val startTime = System.currentTimeMillis()
        // The license id comes from the same header that the @PreAuthorize expression checked
        // against the report's orgId.
        val licenseId = OrgAccessChecker.headerParser.parseLicenseHeader(authorization)
        // remoteAddr is the address of the direct connection; X-Forwarded-For and X-Real-Ip are
        // only logged, never passed on.
        val sourceIp = request.remoteAddr
        buildReportService.saveBuildReport(report = report, licenseId = licenseId, source = sourceIp)

        val duration = System.currentTimeMillis() - startTime
        log.info("[controller] saveBuildReport - orgId: ${report.orgId}, repoId: ${report.repoId}, duration: ${duration}ms")
        return ResponseEntity.ok("ok")
    }

    /**
     * This shares its timer name with saveBuildReport, so both report formats are recorded under
     * one metric.
     */
    @Timed(value = "ralraro.builds.ingestion", description = "Time taken to process build reports")
    @PostMapping("/api/builds/reports")
    @PreAuthorize (
        "@authenticationService.validateServiceAccountLicenseBelongsToOrg(#authorization, #report.orgId)"
    )
    fun saveCtrfBuildReport(
        @P("authorization") @RequestHeader("authorization", required = false) authorization: String?,
        @P("report") @Valid @RequestBody report: CtrfBuildReport,
        request: HttpServletRequest
    ): ResponseEntity<*> {
        logRequestInfo(request)
        val startTime = System.currentTimeMillis()
        val licenseId = OrgAccessChecker.headerParser.parseLicenseHeader(authorization)
        val sourceIp = request.remoteAddr
        buildReportService.saveCtrfBuildReport(report, licenseId = licenseId, source = sourceIp)
        val duration = System.currentTimeMillis() - startTime
        log.info("[controller] saveCtrfBuildReport - orgId: ${report.orgId}, repoId: ${report.repoId}, duration: ${duration}ms")
        return ResponseEntity.ok("ok")
    }

    /**
     * Unlike the read endpoints that allow the demo org, this one requires an authenticated caller
     * who can view the org.
     */
    @GetMapping("/api/orgs/{orgId}/builds/daily")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getDailyBuilds(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestParam("startDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) startDate: LocalDate = LocalDate.now().minusMonths(1),
        @RequestParam("endDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) endDate: LocalDate = LocalDate.now()
    ): ResponseEntity<*> {
        // Dates are widened to whole days, from the start date at 00:00:00 to the end date at
        // 23:59:59. Equal start and end dates therefore cover that single day.
        val startTime = startDate.atStartOfDay()
        val endTime = endDate.atTime(23, 59,59)

        val dailyBuildCounts = buildReportService.getDailyBuildCounts(orgId, startTime, endTime)
        return ResponseEntity.ok(dailyBuildCounts)
    }

    /**
     * Headers that are absent come back as null and are logged as such, so all three address
     * sources appear on every ingestion log line.
     */
    private fun logRequestInfo(request: HttpServletRequest) {
        log.info(
            "[controller] Incoming request IP info - X-Forwarded-For: {} | X-Real-Ip: {} | remoteAddr: {}",
            request.getHeader("X-Forwarded-For"),
            request.getHeader("X-Real-Ip"),
            request.remoteAddr
        )
    }
}
