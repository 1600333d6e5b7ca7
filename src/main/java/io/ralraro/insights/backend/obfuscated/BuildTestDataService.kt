/*
 * Stores and returns per-service test data that comes in two shapes. For BuildReport builds,
 * saveTestData serializes the test data, config and metadata into JSON rows keyed by service id,
 * and getTestData reads each row back into a TestDataRecord. For builds that isCtrfBuild
 * recognizes, getTestData instead builds its answer from the service build row and the named
 * specification and returns an empty record list.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.extensions.isCtrfBuild
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import io.ralraro.insights.backend.internal.models.dtos.response.TestDataRecord
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.time.ZoneOffset
import java.util.UUID

@Service
@Qualifier("ralraro.BuildTestDataService")
class BuildTestDataService(
    private val buildTestDataRepository: BuildTestDataRepository,
    private val repoDataStore: RepoDataStore,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val objectMapper: ObjectMapper,
    private val licenseResolver: LicenseService,
) {
    private val logger: Logger = LoggerFactory.getLogger(BuildTestDataService::class.java)

    /**
     * Each absent part stays null instead of being serialized, so a report with only a config
     * stores null test data. The generated row id is returned.
     */
    fun saveTestData(serviceId: Long, report: BuildReport, licenseId: UUID?, source: String): Long {
        val entity = buildTestDataRepository.create(
            serviceId = serviceId,
            testDataJson = report.ralraroTestData?.let { objectMapper.writeValueAsString(it) },
            ralraroConfigJson = report.ralraroConfig?.let { objectMapper.writeValueAsString(it) },
            metadataJson = report.metadata?.let { objectMapper.writeValueAsString(it) },
            licenseId = licenseId,
            sourceIP = source,
        )
        return entity.id
    }

    /**
     * The build is looked up by service id first, because its format decides which response shape
     * is produced. The CTRF branch requires the specification, so a missing one throws
     * IllegalArgumentException rather than returning a partial response.
     */
    fun getTestData(serviceId: Long, orgId: String, specId: String): BuildTestDataResponse {
        val build = serviceBuildRepository.findByServiceId(serviceId)
        if(build.isCtrfBuild(objectMapper)){
            val licensee = licenseResolver.getLicenseeName(build.licenseId)
            val specData = repoDataStore.findSpecification(orgId, specId)
                ?: throw IllegalArgumentException("Specification $specId not found while fetching test data for service build: $serviceId")
            return BuildTestDataResponse(
                serviceId = serviceId,
                orgId = orgId,
                testDataRecords = emptyList(),
                ctrfBuildData = CtrfBuildData.buildCoverageReport(build, objectMapper, licensee),
                specification = specData,
            )
        }
        val records = buildTestDataRepository.findByServiceId(serviceId)
        // An empty result is only logged, and the response is still returned with an empty record
        // list.
        if (records.isEmpty()) {
            logger.info("No test data found for serviceId: $serviceId in org: $orgId")
        }
        val testDataRecords = records.map { record ->
            TestDataRecord(
                testData = record.testDataJson?.let { objectMapper.readValue(it, Map::class.java) as Map<String, Any> },
                ralraroConfig = record.ralraroConfigJson?.let { objectMapper.readValue(it, Map::class.java) as Map<String, Any> },
                createdTs = DateTime(record.createdTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
                updatedTs = DateTime(record.updatedTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
                metadata = record.metadataJson?.let { objectMapper.readValue(it, Map::class.java) as Map<String, String> },
                licensee = licenseResolver.getLicenseeName(record.licenseId),
                sourceIP = record.sourceIP,
            )
        }
        return BuildTestDataResponse(serviceId = serviceId, orgId = orgId, testDataRecords = testDataRecords)
    }
}
