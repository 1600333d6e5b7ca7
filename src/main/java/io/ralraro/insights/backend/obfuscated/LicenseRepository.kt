/*
 * Spring Data repository for License rows keyed by UUID. Every custom query is scoped to one
 * organization except the summary query, which reads all rows. Most queries share one idea of an
 * active license: startDate at or before now, endDate at or after now, and revokedAt null. Callers
 * pass now themselves, so results follow the clock they supply. Two @Modifying methods write in
 * bulk: one rewrites the organization's OrgLicenseConfig row rather than any License, and one
 * stamps revocation fields on License rows.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.WeeklyLicenseCountView
import io.ralraro.license.core.LicenseType
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.LicenseRepository")
interface LicenseRepository : CrudRepository<License, UUID> {
    /**
     * Counts every license of the organization, including revoked, expired and future ones.
     */
    @Query("SELECT COUNT(l) FROM License l WHERE l.organization = :organization")
    fun countLicenses(@Param("organization") organization: Organization): Long

    /**
     * Finds another unrevoked license for the same licensee and organization that has started by
     * now and ends strictly after expirationThreshold. The given license is excluded by id. The
     * result is a single nullable License, so no match gives null, and more than one match makes
     * Spring Data throw rather than pick one.
     */
    @Query("""
                    SELECT l
                        FROM License
                    l WHERE
                        l.organization = :#{#existingLicense.organization}
                        AND l.licensee = :#{#existingLicense.licensee}
                        AND l.id != :#{#existingLicense.id}
                        AND l.startDate <= :now
                        AND l.endDate > :expirationThreshold
                        AND l.revokedAt IS NULL
                """)
    fun findOverlappingLicense(
        @Param("existingLicense") existingLicense: License,
        @Param("now") now: DateTime,
        @Param("expirationThreshold") expirationThreshold: DateTime
    ): License?

    @Query("SELECT l FROM License l WHERE l.organization.id = :orgId AND l.id = :id")
    fun findByOrgAndId(@Param("orgId") orgId: String, @Param("id") id: UUID): License?

    @Query(
        """
            SELECT 
                YEARWEEK(l.startDate, 1) as yearWeek, 
                COUNT(l) as count
            FROM License l
            WHERE l.organization = :organization
                AND l.startDate >= :since
            GROUP BY YEARWEEK(l.startDate, 1)
            ORDER BY YEARWEEK(l.startDate, 1) ASC
        """
    )
    /**
     * Groups licenses by YEARWEEK(startDate, 1), which on MySQL is a year-and-week number with
     * Monday-start weeks. Revoked licenses are counted too. A week with no new licenses yields no
     * row, so callers get gaps rather than zeros.
     */
    fun findWeeklyLicenseCounts(
        @Param("organization") organization: Organization,
        @Param("since") since: DateTime
    ): List<WeeklyLicenseCountView>

    @Query("""
            SELECT COUNT(l)
            FROM License l
            WHERE l.organization = :organization
                AND l.startDate <= :now
                AND l.endDate >= :now
                AND l.revokedAt IS NULL
        """)
    /**
     * Both bounds are inclusive, so a license ending exactly at now still counts. A licensee
     * holding two active licenses is counted twice, unlike countActiveIndividualLicensees.
     */
    fun countActiveLicenses(@Param("organization") organization: Organization, @Param("now") now: DateTime): Long

    /**
     * The correlated subquery picks each licensee's largest endDate among their active licenses,
     * and only licenses matching it are returned. If two active licenses share that endDate, both
     * come back.
     */
    @Query(
        """
    SELECT l FROM License l
    WHERE l.organization = :organization
      AND l.startDate <= :now
      AND l.endDate >= :now
      AND l.revokedAt IS NULL
      AND l.endDate = (
        SELECT MAX(l2.endDate) FROM License l2
        WHERE l2.licensee = l.licensee
          AND l2.organization = :organization
          AND l2.startDate <= :now
          AND l2.endDate >= :now
          AND l2.revokedAt IS NULL
      )
    """
    )
    fun findLatestActiveLicenses(@Param("organization") organization: Organization, @Param("now") now: DateTime): List<License>

    @Query("""
    SELECT l FROM License l
    WHERE l.organization = :organization 
      AND (l.revokedAt IS NOT NULL OR l.endDate <= :now)
    """)
    /**
     * Uses endDate <= now, while the active queries use endDate >= now, so a license ending
     * exactly at now appears in both. Unrevoked licenses that have not started yet match neither.
     */
    fun findExpiredOrRevokedLicenses(@Param("organization") organization: Organization, @Param("now") now: DateTime): List<License>

    @Query(
        """
    SELECT COUNT(DISTINCT l.licensee) FROM License l
    WHERE l.organization = :organization
      AND l.startDate <= :now
      AND l.endDate >= :now
      AND l.revokedAt IS NULL
      AND l.userType = 'INDIVIDUAL'
    """
    )
    /**
     * DISTINCT on licensee makes several active licenses for one person count once. Only rows
     * whose userType is the literal INDIVIDUAL are included.
     */
    fun countActiveIndividualLicensees(@Param("organization") organization: Organization, @Param("now") now: DateTime): Long

    /**
     * Keeps only licenses that cover the whole window: they start at or before startDate and end
     * strictly after endDate. Newest end date comes first, so the first element lasts longest.
     */
    @Query(
        """
        SELECT l FROM License l
        WHERE l.licensee = :licensee
          AND l.organization = :organization
          AND l.startDate <= :startDate
          AND l.endDate > :endDate
          AND l.revokedAt IS NULL
        ORDER BY l.endDate DESC
    """
    )
    fun findLicensesInPeriod(
        @Param("licensee") licensee: String,
        @Param("organization") organization: Organization,
        @Param("startDate") startDate: DateTime,
        @Param("endDate") endDate: DateTime
    ): List<License>

    @Modifying
    @Query(
        """
            UPDATE OrgLicenseConfig olc
            SET
                olc.seatCount = :seatCount,
                olc.individualRateLimit = :individualRateLimit,
                olc.ciDailyRunLimit = :ciDailyRunLimit,
                olc.endDate = :endDate,
                olc.licenseType = :licenseType
            WHERE olc.organization = :org
     """
    )
    fun updateOrgLicenseConfig(
        @Param("org") org: Organization,
        @Param("seatCount") seatCount: Int,
        @Param("individualRateLimit") individualRateLimit: Int,
        @Param("ciDailyRunLimit") ciDailyRunLimit: Int,
        @Param("endDate") endDate: DateTime,
        @Param("licenseType") licenseType: LicenseType
    ): Int

    /**
     * Matches licenses either by licensee email or by id. Only currently active, unrevoked ones
     * are touched, so an already revoked license keeps its first revokedAt and revokedBy. It
     * returns the count of revoked rows.
     */
    @Modifying
    @Query(
        """
                UPDATE License l 
                SET l.revokedAt = :now, l.revokedBy = :revoker
                WHERE l.organization.id = :orgId 
                    AND (
                        l.licensee IN :userEmails
                        OR l.id IN :serviceAccountLicenseIds
                    )
                    AND l.startDate <= :now
                    AND l.endDate >= :now
                    AND l.revokedAt IS NULL
                """
    )
    fun revokeLicenses(
        @Param("orgId") orgId: String,
        @Param("revoker") revoker: User,
        @Param("userEmails") userEmails: List<String>,
        @Param("serviceAccountLicenseIds") serviceAccountLicenseIds: List<UUID>,
        @Param("now") now: DateTime
    ): Int

    /**
     * Spans every organization. Each row already has a unique id, so DISTINCT does not merge
     * licenses.
     */
    @Query(
        """
        SELECT DISTINCT l.id as id, l.licensee as licensee FROM License l
        """
    )
    fun findLicenseSummaries(): List<LicenseSummary>

    /**
     * Interface projection whose getter names match the query aliases id and licensee.
     */
    interface LicenseSummary {
        fun getId(): UUID
        fun getLicensee(): String
    }
}
