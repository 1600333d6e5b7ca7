/*
 * The store of published services: each service build's service row with the specifications it
 * provides or consumes and their operations, written by build report ingestion and read by the
 * build list, mock usage and dependency graph views.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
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
}
