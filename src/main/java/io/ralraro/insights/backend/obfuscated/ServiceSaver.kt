/*
 * The store of published services: each service build's service row with the specifications it
 * provides or consumes and their operations, written by build report ingestion and read by the
 * build list, mock usage and dependency graph views.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

@Component
class ServiceSaver(
    @PersistenceContext private val entityManager: EntityManager
) {
    /**
     * Inserts the service together with its specifications and their operations (cascaded) and
     * returns the generated service id.
     */
    @Transactional
    fun saveService(service: Service): Long {
        entityManager.persist(service)
        entityManager.flush()
        return service.id
    }

    /** The newest builds of a repository's services in an organization, newest first. */
    fun findServices(repoId: String, orgId: String, limit: Int): List<Service> =
        entityManager.createQuery(
            "SELECT s FROM Service s WHERE s.repoId = :repoId AND s.orgId = :orgId ORDER BY s.buildTs DESC, s.id DESC",
            Service::class.java
        ).setParameter("repoId", repoId).setParameter("orgId", orgId).setMaxResults(limit).resultList

    /** The operations that the service build stubs from the specification, with their counts. */
    fun findMockOperations(serviceId: Long, specId: String, orgId: String): List<ServiceSpecificationOperation> =
        entityManager.createQuery(
            """
            SELECT o FROM ServiceSpecificationOperation o JOIN FETCH o.specification sp JOIN sp.service s
            WHERE s.id = :serviceId AND s.orgId = :orgId AND sp.specId = :specId AND sp.mode = :mode
            ORDER BY o.operationKey
            """.trimIndent(),
            ServiceSpecificationOperation::class.java
        ).setParameter("serviceId", serviceId).setParameter("orgId", orgId).setParameter("specId", specId)
            .setParameter("mode", SpecMode.CONSUME).resultList

    fun findServiceById(serviceId: Long): Service? = entityManager.find(Service::class.java, serviceId)
}
