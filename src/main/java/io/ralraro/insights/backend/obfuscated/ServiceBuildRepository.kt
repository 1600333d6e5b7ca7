/*
 * Reads ServiceBuild rows keyed by Long for build statistics and service lookups. It counts an
 * organization's builds in a time window, groups them per calendar day for charts, and fetches the
 * build linked to a service through native SQL. Times here are java.time LocalDateTime, unlike the
 * Joda DateTime used by the license and token repositories.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

@Repository
@Qualifier("ralraro.ServiceBuildRepository")
interface ServiceBuildRepository : CrudRepository<ServiceBuild, Long> {
    /**
     * Both bounds are exclusive, so a build stamped exactly at now or at fromTs is not counted.
     */
    @Query("""
        SELECT COUNT(sb) FROM ServiceBuild sb
        WHERE sb.orgId = :orgId AND sb.buildTs < :now AND sb.buildTs > :fromTs
        """)
    fun countBuildsInWindow(
        @Param("orgId") orgId: String,
        @Param("now") now: LocalDateTime,
        @Param("fromTs") fromTs: LocalDateTime
    ): Long

    /**
     * Both bounds are inclusive. Days without builds produce no row, so callers see gaps rather
     * than zeros.
     */
    @Query("""
        SELECT DATE(sb.buildTs) as date, COUNT(sb) as count
        FROM ServiceBuild sb
        WHERE sb.orgId = :orgId AND sb.buildTs >= :startDate AND sb.buildTs <= :endDate
        GROUP BY DATE(sb.buildTs)
        ORDER BY DATE(sb.buildTs) ASC
        """)
    fun findDailyBuildCounts(
        @Param("orgId") orgId: String,
        @Param("startDate") startDate: LocalDateTime,
        @Param("endDate") endDate: LocalDateTime
    ): List<DailyBuildCount>

    /**
     * Native SQL follows service.service_build_id to the build row. The return type is non-null,
     * so a service with no linked build raises an exception rather than returning null.
     */
    @Query(value = """
        SELECT service_build.* 
        FROM service 
        INNER JOIN service_build ON service.service_build_id = service_build.id
        WHERE service.id = :serviceId
    """, nativeQuery = true)
    fun findByServiceId(@Param("serviceId") serviceId: Long): ServiceBuild
}
