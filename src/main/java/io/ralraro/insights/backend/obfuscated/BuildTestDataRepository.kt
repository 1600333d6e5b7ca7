/*
 * Reads and writes BuildTestData entities through the injected EntityManager, using hand-written
 * JPQL for reads and persist or merge for writes. Both write methods run in a transaction and
 * flush before returning, so SQL errors from the insert or update arise inside the call rather
 * than at commit.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildTestData
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Qualifier("ralraro.BuildTestDataRepository")
class BuildTestDataRepository(
    @PersistenceContext private val entityManager: EntityManager
) {
    
    /**
     * Returns an empty list when the service has no rows.
     */
    fun findByServiceId(serviceId: Long): List<BuildTestData> {
        return entityManager.createQuery(
            "SELECT btd FROM BuildTestData btd WHERE btd.serviceId = :serviceId",
            BuildTestData::class.java
        ).setParameter("serviceId", serviceId).resultList
    }
    
    @Transactional
    fun save(buildTestData: BuildTestData): BuildTestData {
        // An id of 0 marks an entity that is not yet stored, so it is inserted; any other id is
        // treated as an existing row and merged.
        if (buildTestData.id == 0L) {
            entityManager.persist(buildTestData)
        } else {
            entityManager.merge(buildTestData)
        }
        entityManager.flush()
        return buildTestData
    }
    
    @Transactional
    fun create(
        serviceId: Long,
        testDataJson: String?,
        ralraroConfigJson: String?,
        metadataJson: String?,
        licenseId: UUID?,
        sourceIP: String
    ): BuildTestData {
        val buildTestData = BuildTestData(
            serviceId = serviceId,
            testDataJson = testDataJson,
            ralraroConfigJson = ralraroConfigJson,
            metadataJson = metadataJson,
            licenseId = licenseId,
            sourceIP = sourceIP
        )
        entityManager.persist(buildTestData)
        entityManager.flush()
        return buildTestData
    }
}
