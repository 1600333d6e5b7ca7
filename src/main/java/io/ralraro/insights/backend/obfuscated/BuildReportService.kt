/*
 * Turns stored service builds into report data: coverage percentages and a status for each build,
 * mock usage per operation for one spec, and the newest central-repo build. listBuilds fetches
 * builds and the org's coverage threshold, then hands each build to computeBuildDetails. That
 * method asks the central-repo store for the total operation count behind the build's specs,
 * counts covered operations from the build itself, and passes both percentages to deriveStatus.
 * getMockUsage takes one of two paths depending on whether the build is a CTRF build. The class
 * keeps no state between calls beyond its injected collaborators.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.extensions.isCtrfBuild
import io.ralraro.insights.backend.internal.models.dtos.response.BuildDetails
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockUsageResponse
import io.ralraro.insights.backend.internal.models.enums.CoverageStatus
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import java.time.ZoneOffset
import java.util.Locale

@org.springframework.stereotype.Service
class BuildReportService(
    private val serviceSaver: ServiceSaver,
    private val buildRepository: ServiceBuildRepository,
    private val repoDataStore: RepoDataStore,
    private val organizationService: OrganizationService,
    private val licenseService: LicenseService,
    private val objectMapper: ObjectMapper
) {
    private val log = LoggerFactory.getLogger(BuildReportService::class.java)

    /**
     * Groups the four values each mode branch of computeBuildDetails produces so they can be
     * destructured in one step; baselineState is either "no-baseline" or "available".
     */
    private data class BuildCoverage(
        val providePercent: Double,
        val consumePercent: Double,
        val buildCount: Int,
        val baselineState: String
    )

    fun listBuilds(repoId: String, orgId: String, limit: Int = 50, mode: String? = null, specIds: List<String>? = null): BuildListResponse {
        val builds = serviceSaver.findServices(repoId, orgId, limit)
        val org = organizationService.getOrganization(orgId)
        // Every build is judged against the same org threshold, which is fetched once before the
        // loop.
        val buildDetails = builds.map { computeBuildDetails(it, mode, specIds, org.minCoverageThreshold) }
        // total is the number of builds fetched here, not a count of every build the service has.
        return BuildListResponse(builds = buildDetails, total = buildDetails.size)
    }

    private fun computeBuildDetails(serviceBuild: Service, mode: String? = null, specIds: List<String>? = null, minCoverage: Int = 0): BuildDetails {
        // A null or empty specIds list keeps every specification; otherwise only specs with a
        // listed specId remain, and this filtered list feeds both modes.
        val allSpecs = if (specIds.isNullOrEmpty()) serviceBuild.specifications else serviceBuild.specifications.filter { it.specId in specIds }
        val providedSpecs = allSpecs.filter { it.mode == SpecMode.PROVIDE }
        val consumedSpecs = allSpecs.filter { it.mode == SpecMode.CONSUME }
        val orgId = serviceBuild.orgId

        // mode is compared with SpecMode's string values; null or any unmatched string falls to
        // the else branch, which computes both sides.
        val (providePercent, consumePercent, buildCount, baselineState) = when (mode) {
            SpecMode.PROVIDE.value -> {
                // The denominator comes from the central repo at the build's timestamp, while
                // covered operations are counted from the build's own specs; this branch queries
                // the store even when providedSpecs is empty.
                val count = repoDataStore.countOperations(orgId, providedSpecs.map { it.specId }, serviceBuild.buildTs)
                val hasData = count > 0
                if (count == 0 && providedSpecs.isNotEmpty()) {
                    log.warn("No Central-Repo data found for service ${serviceBuild.id}, specIds: $providedSpecs at ${serviceBuild.buildTs}.")
                }
                BuildCoverage(
                    coveragePercent(count, countCoveredOperations(providedSpecs) { it.coverageStatus == CoverageStatus.COVERED.value }),
                    0.0,
                    count,
                    if (providedSpecs.isNotEmpty() && !hasData) "no-baseline" else "available"
                )
            }
            // Consumer coverage counts operations with isCovered instead of the COVERED status
            // comparison used for providers.
            SpecMode.CONSUME.value -> {
                val count = repoDataStore.countOperations(orgId, consumedSpecs.map { it.specId }, serviceBuild.buildTs)
                val hasData = count > 0
                if (count == 0 && consumedSpecs.isNotEmpty()) {
                    log.warn("No Central-Repo data found for service ${serviceBuild.id}, specIds: $consumedSpecs at ${serviceBuild.buildTs}.")
                }
                BuildCoverage(
                    0.0,
                    coveragePercent(count, countCoveredOperations(consumedSpecs) { it.isCovered }),
                    count,
                    if (consumedSpecs.isNotEmpty() && !hasData) "no-baseline" else "available"
                )
            }
            else -> {
                // Each side is queried only when it has specs, so a side without specs contributes
                // 0 and cannot by itself mark the build as no-baseline.
                val providedCount = if (providedSpecs.isNotEmpty()) repoDataStore.countOperations(orgId, providedSpecs.map { it.specId }, serviceBuild.buildTs) else 0
                val providedHasData = providedCount > 0
                if (providedCount == 0 && providedSpecs.isNotEmpty()) {
                    log.warn("No Central-Repo data found for service ${serviceBuild.id}, specIds: $providedSpecs at ${serviceBuild.buildTs}.")
                }

                val consumedCount = if (consumedSpecs.isNotEmpty()) repoDataStore.countOperations(orgId, consumedSpecs.map { it.specId }, serviceBuild.buildTs) else 0
                if (consumedCount == 0 && consumedSpecs.isNotEmpty()) {
                    log.warn("No Central-Repo data found for service ${serviceBuild.id}, specIds: $consumedSpecs at ${serviceBuild.buildTs}.")
                }

                val providePercent = coveragePercent(providedCount, countCoveredOperations(providedSpecs) { it.coverageStatus == CoverageStatus.COVERED.value })
                val consumePercent = coveragePercent(consumedCount, countCoveredOperations(consumedSpecs) { it.isCovered })

                val consumedHasData = consumedCount > 0
                // The reported count prefers the provider total, and a consumer-only service falls
                // back to consumedCount. Either side having specs but no central-repo data makes
                // the whole build no-baseline.
                BuildCoverage(
                    providePercent,
                    consumePercent,
                    if (providedSpecs.isNotEmpty()) providedCount else consumedCount,
                    if ((providedSpecs.isNotEmpty() && !providedHasData) || (consumedSpecs.isNotEmpty() && !consumedHasData)) "no-baseline" else "available"
                )
            }
        }

        // totalOperations carries the central-repo operation total, not the covered count. timestamp
        // treats buildTs as UTC wall-clock time when converting it to epoch milliseconds.
        return BuildDetails(
            id = serviceBuild.id,
            buildNumber = serviceBuild.id.toString(),
            serviceName = serviceBuild.repoName,
            status = deriveStatus(providePercent, consumePercent, buildCount, baselineState, minCoverage),
            timestamp = DateTime(serviceBuild.buildTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
            apiCoverage = providePercent,
            totalOperations = buildCount,
            stubUsage = consumePercent,
            baselineStatus = baselineState
        )
    }

    private fun countCoveredOperations(specs: List<ServiceSpecification>, isCovered: (ServiceSpecificationOperation) -> Boolean): Int {
        // Flattens the operations of all given specs and counts those the predicate accepts; an
        // empty spec list yields 0.
        return specs.flatMap { it.operations }.count(isCovered)
    }

    private fun coveragePercent(total: Int, covered: Int): Double {
        // A zero total returns 0.0 instead of dividing by zero.
        if (total == 0) return 0.0
        // The ratio is capped at 100 and rounded to two decimals through string formatting, with a
        // dot whatever the default locale. For example, 2 covered of 3 gives 66.666… and then
        // 66.67, and 10 covered of 8 gives 125, capped to 100.0.
        return "%.2f".format(Locale.ROOT, minOf(covered.toDouble() / total * 100.0, 100.0)).toDouble()
    }

    fun getMockUsage(serviceId: Long, specId: String, orgId: String): MockUsageResponse {
        val serviceBuild = buildRepository.findByServiceId(serviceId)

        // CTRF builds carry their own stub usage data, so this path needs only the spec's location
        // from the central repo and the licensee name. It throws IllegalArgumentException if the
        // spec is unknown.
        if (serviceBuild.isCtrfBuild(objectMapper)) {
            val licenseeName = licenseService.getLicenseeName(serviceBuild.licenseId)
            val specification = repoDataStore.findSpecification(orgId, specId) ?: throw IllegalArgumentException("Specification $specId not found while fetching mock usage for service build: $serviceId")
            return MockUsageResponse(
                specId = specId,
                repoUrl = specification.repoUrl,
                branch = specification.branch,
                specPath = specification.path,
                specType = specification.type,
                stubUsageReport = CtrfBuildData.buildStubUsageReport(serviceBuild, objectMapper, licenseeName),
            )
        }

        val mockOperations = serviceSaver.findMockOperations(serviceId, specId, orgId)
        val service = serviceSaver.findServiceById(serviceId)
        // A missing service yields the empty legacy response rather than an error.
        if (service == null) {
            log.warn("Service not found for serviceId $serviceId")
            return MockUsageResponse.emptyLegacyBuildResponse()
        }

        // Operation definitions are read as of the service's build time, so the list matches that
        // build.
        val dbOperations = repoDataStore.findOperations(specId, orgId, service.buildTs)

        // The empty response is returned only when both sources are empty; if just one source is
        // empty, a result is still built.
        if (mockOperations.isEmpty() && dbOperations.isEmpty()) {
            log.warn("No operations found for service ${serviceId}, spec ${specId} in org $orgId")
            return MockUsageResponse.emptyLegacyBuildResponse()
        }

        // Mock counts are keyed by operationKey; when keys repeat, associateBy keeps the last
        // entry.
        val mockMap = mockOperations.associateBy { it.operationKey }
        val firstMockOp = mockOperations.firstOrNull()
        val firstMockSpec = firstMockOp?.specification
        val firstDbSpec = dbOperations.firstOrNull()?.specification

        // The result follows the central-repo operations. An operation with no mock entry gets
        // count 0, and mock entries whose key matches no central-repo operation are left out. A
        // missing method or path becomes an empty string, and a missing response code becomes 0.
        val operations = dbOperations.map { dbOp ->
            val mockOp = mockMap[dbOp.operationKey]
            MockServiceSpecificationOperation(
                operationKey = dbOp.operationKey,
                method = dbOp.method ?: "",
                path = dbOp.path ?: "",
                responseCode = dbOp.responseCode ?: 0,
                count = mockOp?.count ?: 0,
            )
        }

        // Header fields prefer the first mock operation's spec, then the first central-repo
        // operation's spec, then the argument. repoUrl and branch come only from the mock side, so
        // they are null when there are no mock operations.
        return MockUsageResponse(
            specId = firstMockSpec?.specId ?: firstDbSpec?.specId ?: specId,
            repoUrl = firstMockSpec?.specRepoUrl,
            branch = firstMockSpec?.specBranch,
            specPath = firstMockSpec?.specPath ?: firstDbSpec?.specPath ?: "",
            specType = firstMockSpec?.specType ?: firstDbSpec?.type ?: "",
            operations = operations,
        )
    }

    fun getLatestCentralRepoBuild(orgId: String, specIds: List<String>, branch: String? = null): LatestCentralRepoBuildResponse? {
        // Returns null when the store finds no build; the triple's parts are read as timestamp,
        // spec path and operation total, in that order.
        val build = repoDataStore.findLatestBuild(orgId, specIds, branch) ?: return null
        return LatestCentralRepoBuildResponse(
            timestamp = DateTime(build.first.toInstant(ZoneOffset.UTC).toEpochMilli()),
            specPath = build.second,
            totalOperations = build.third
        )
    }

    // Provider coverage is measured against the org threshold, consumer coverage against a fixed 75%.
    private fun deriveStatus(providePercent: Double, consumePercent: Double, buildCount: Int, baselineState: String, minCoverage: Int): String {
        return when {
            // Order matters: a missing baseline wins over everything else, and a zero operation
            // count fails before any percentage is checked.
            baselineState == "no-baseline" -> "no-baseline"
            buildCount == 0 -> "failed"
            // Either side passing is enough. With threshold 80, provide 62.5 and consume 80.0 is
            // success, while provide 62.5 and consume 40.0 falls through to partial. With a
            // threshold of 0, any build reaching this check is success, since providePercent is
            // never negative.
            providePercent >= minCoverage || consumePercent >= 75.0 -> "success"
            providePercent > 0 || consumePercent > 0 -> "partial"
            else -> "failed"
        }
    }

}
