/*
 * Spring Data repository for CentralRepoBuild rows with two per-organization queries: a single
 * count over a time window, and a per-day breakdown over a date range.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.CentralRepoBuildRepository")
interface CentralRepoBuildRepository : CrudRepository<CentralRepoBuild, Long> {
    
    /**
     * Both bounds are exclusive, so a build stamped exactly at fromTs or at now is not counted.
     */
    @Query("""
        SELECT COUNT(crb) FROM CentralRepoBuild crb 
        WHERE crb.orgId = :orgId AND crb.buildTs < :now AND crb.buildTs > :fromTs
        """)
    fun countBuilds(
        @Param("orgId") orgId: String,
        @Param("now") now: LocalDateTime,
        @Param("fromTs") fromTs: LocalDateTime
    ): Long

    /**
     * Both bounds are inclusive here. Days with no builds produce no row, and rows come oldest day
     * first.
     */
    @Query("""
        SELECT DATE(crb.buildTs) as date, COUNT(crb) as count
        FROM CentralRepoBuild crb
        WHERE crb.orgId = :orgId AND crb.buildTs >= :startDate AND crb.buildTs <= :endDate
        GROUP BY DATE(crb.buildTs)
        ORDER BY DATE(crb.buildTs) ASC
        """)
    fun findDailyCounts(
        @Param("orgId") orgId: String,
        @Param("startDate") startDate: LocalDateTime,
        @Param("endDate") endDate: LocalDateTime
    ): List<DailyBuildCount>
}
