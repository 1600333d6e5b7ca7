/*
 * Persists incoming build reports, in either the BuildReport or the CTRF form, as a build row plus
 * a derived entity, and reports daily build counts per organization. Each save checks the report,
 * enforces the organization's build limit and then branches on whether a central repo report is
 * present. Central repo reports store a CentralRepoBuild and then a central repo built with the
 * new build id, returning the id that repoDataStore gives back. Other reports store a ServiceBuild
 * and, only when a config path is present, a service linked to that build id, returning the
 * service build id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCountResponse
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import jakarta.transaction.Transactional
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.util.UUID

@Service
@Qualifier("ralraro.BuildReportService")
class BuildReportIngestionService(
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val repoDataStore: RepoDataStore,
    private val centralRepoFactory: CentralRepoFactory,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceSaver: ServiceSaver,
    private val serviceFactory: ServiceFactory,
    private val buildTestDataService: BuildTestDataService,
    private val orgService: OrganizationService,
    private val buildLimitService: BuildLimitService,
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Validation runs before the limit check and before any write, so a rejected report leaves
     * nothing stored. Under the transaction, a runtime exception from a later save also rolls back
     * the build row written earlier in the same call.
     */
    @Transactional
    fun saveBuildReport(report: BuildReport, licenseId: UUID?, source: String): Long {
        report.validate()

        buildLimitService.checkBuildLimit(report.orgId)

        return if (report.ralraroCentralRepoReport != null) {
            val buildId = saveCentralRepoBuild(report)
            saveCentralRepo(report, buildId)
        } else {
            val serviceBuildId = saveServiceBuild(report)
            if (report.ralraroConfigPath != null) {
                val serviceId = saveService(report, serviceBuildId)
                // Test data is attached to the new service id rather than the build id. It is
                // written only when the report carries test data or a config.
                if (report.ralraroTestData != null || report.ralraroConfig != null) {
                    buildTestDataService.saveTestData(serviceId,report,licenseId,source)
                }
            } else {
                // Without a config path, the build row is kept but no service or test data is
                // created, and the build id is still returned.
                logger.warn("Cannot save service as the ralraro config path is missing in build report with id: $serviceBuildId")
            }
            serviceBuildId
        }
    }

    /**
     * This path differs from saveBuildReport in three ways. It validates the CTRF report's execution
     * details where the other validates the report's specification entries. The config, metadata,
     * publisher, licence id and source are stored on the
     * build row itself. No separate test-data row is written.
     */
    @Transactional
    fun saveCtrfBuildReport(report: CtrfBuildReport, licenseId: UUID?, source: String): Long {
        report.validate()

        buildLimitService.checkBuildLimit(report.orgId)

        return if (report.ralraroCentralRepoReport != null) {
            val buildId = saveCtrfCentralRepoBuild(report)
            saveCtrfCentralRepo(report, buildId)
        } else {
            val serviceBuildId = saveCtrfServiceBuild(report, licenseId, source)
            if (report.ralraroConfigPath != null) {
                saveCtrfService(report, serviceBuildId)
            } else {
                logger.warn("Cannot save service as the ralraro config path is missing in CTRF build report with id: $serviceBuildId")
            }
            serviceBuildId
        }
    }

    /**
     * The organization name is resolved to its id, and both repositories are queried with that id
     * over the same from/to range.
     */
    fun getDailyBuildCounts(orgId: String, from: LocalDateTime, to: LocalDateTime): DailyBuildCountResponse {
        val orgInfo = orgService.getOrgInfo(orgId)
        val centralRepoCounts = centralRepoBuildRepository.findDailyCounts(orgInfo.id, from, to)
        val serviceCounts = serviceBuildRepository.findDailyBuildCounts(orgInfo.id, from, to)
        return DailyBuildCountResponse(centralRepoCounts, serviceCounts)
    }

    /**
     * The !! assumes a non-null JSON string, and callers reach this method only when
     * ralraroCentralRepoReport is present. The repo URL is normalized before storage.
     */
    private fun saveCentralRepoBuild(report: BuildReport): Long {
        val specData = JsonUtils.toJsonString(report.ralraroCentralRepoReport)
        val toSave = CentralRepoBuild(orgId = report.orgId, repoId = report.repoId, repoName = report.repo,
            repoUrl = UrlUtils.normalizeRepoUrl(report.repoUrl), branchName = report.branchName,
            reportData = specData!!,
            buildTs = DateTimeUtils.toLocalDateTime(report.createdAt))
        // The generated id is passed to saveCentralRepo so that the central repo entity references
        // this build.
        return centralRepoBuildRepository.save(toSave).id
    }

    private fun saveCentralRepo(report: BuildReport, buildId: Long): Long {
        val repo = centralRepoFactory.createCentralRepo(report, buildId)
        return repoDataStore.saveCentralRepo(repo)
    }

    /**
     * Only coverage and stub usage are serialized here. Config, metadata, licence and source are
     * not set on this build row; saveBuildReport passes them to BuildTestDataService instead.
     */
    private fun saveServiceBuild(report: BuildReport): Long {
        val coverage = JsonUtils.toJsonString(report.ralraroCoverage)
        val stubUsage = JsonUtils.toJsonString(report.ralraroStubUsage)
        val data = ServiceBuild(
            orgId = report.orgId, repoId = report.repoId,
            repoUrl = UrlUtils.normalizeRepoUrl(report.repoUrl), repoName = report.repo,
            branchName = report.branchName, apiCoverageReportData = coverage,
            stubUsageReportData = stubUsage,
            buildTs = DateTimeUtils.toLocalDateTime(report.createdAt)
        )
        return serviceBuildRepository.save(data).id
    }

    /**
     * The id returned by saveService becomes the key for any test data saved afterwards.
     */
    private fun saveService(report: BuildReport, buildId: Long): Long {
        val service = serviceFactory.createService(report, buildId)
        return serviceSaver.saveService(service)
    }


    /**
     * Matches saveCentralRepoBuild but also stores the serialized publisher.
     */
    private fun saveCtrfCentralRepoBuild(report: CtrfBuildReport): Long {
        val specData = JsonUtils.toJsonString(report.ralraroCentralRepoReport)
        val metadata = JsonUtils.toJsonString(report.publisher)
        val toSave = CentralRepoBuild(orgId = report.orgId, repoId = report.repoId, repoName = report.repo,
            repoUrl = UrlUtils.normalizeRepoUrl(report.repoUrl), branchName = report.branchName,
            reportData = specData!!, publishedBy = metadata,
            buildTs = DateTimeUtils.toLocalDateTime(report.createdAt))
        return centralRepoBuildRepository.save(toSave).id
    }

    private fun saveCtrfCentralRepo(report: CtrfBuildReport, buildId: Long): Long {
        val repo = centralRepoFactory.createCentralRepoFromCtrf(report, buildId)
        return repoDataStore.saveCentralRepo(repo)
    }

    /**
     * The licence id and source are stored as licenseId and sourceIP. BuildTestDataService.getTestData
     * later reads build.licenseId to resolve the licensee for CTRF builds.
     */
    private fun saveCtrfServiceBuild(report: CtrfBuildReport, licenseId: UUID?, source: String): Long {
        val coverage = JsonUtils.toJsonString(report.ralraroCoverage)
        val stubUsage = JsonUtils.toJsonString(report.ralraroStubUsage)
        val config = JsonUtils.toJsonString(report.ralraroConfig)
        val metadata = JsonUtils.toJsonString(report.metadata)
        val publisher = JsonUtils.toJsonString(report.publisher)
        val data = ServiceBuild(
            orgId = report.orgId, repoId = report.repoId,
            repoUrl = UrlUtils.normalizeRepoUrl(report.repoUrl), repoName = report.repo,
            branchName = report.branchName, apiCoverageReportData = coverage,
            stubUsageReportData = stubUsage, ralraroConfigJson = config,
            metadataJson = metadata, licenseId = licenseId, sourceIP = source, publishedBy = publisher,
            buildTs = DateTimeUtils.toLocalDateTime(report.createdAt)
        )
        return serviceBuildRepository.save(data).id
    }

    /**
     * Its returned id is ignored by saveCtrfBuildReport, which returns the build id instead.
     */
    private fun saveCtrfService(report: CtrfBuildReport, buildId: Long): Long {
        val service = serviceFactory.createServiceFromCtrf(report, buildId)
        return serviceSaver.saveService(service)
    }
}
