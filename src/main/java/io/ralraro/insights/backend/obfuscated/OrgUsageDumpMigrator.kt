/*
 * Moves raw usage records from org_usage_dump into org_usage in batches, and rebuilds the daily
 * summary tables from org_usage. migrateDumps first deletes dumps that point at a missing
 * organization or at another organization's license. It then repeatedly reads the oldest valid
 * dumps, stores their labels per organization, batch-inserts the dumps and deletes them by id.
 * Each upsert method recomputes sums from org_usage and overwrites older values.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import io.ralraro.license.core.RalraroProtocol
import jakarta.persistence.EntityManager
import jakarta.transaction.Transactional
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository

@Repository
class OrgUsageDumpMigrator(private val jdbcTemplate: NamedParameterJdbcTemplate, private val entityManager: EntityManager, private val uniqueLabelRepository: UniqueLabelRepository, private val licenseRepository: LicenseRepository,) {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    @Transactional
    fun migrateDumps(batchSize: Int = 900) {
        deleteBadDumps()
        // Maps license id to licensee. A dump whose licenseId is null or absent from this map gets
        // null passed to withAppendedLabel.
        val licensees = licenseRepository.findLicenseSummaries().associate { it.getId() to it.getLicensee() }

        // A full batch may mean more rows remain, and a short one means the table is drained. With
        // batchSize 900 and 1900 valid dumps, the loop moves 900, then 900, then 100, and stops;
        // with exactly 1800, a third read finds nothing and returns.
        do {
            val dumps = findDumps(limit = batchSize).map { it.withAppendedLabel(licensees[it.licenseId]) }

            // An empty read ends the run, which also keeps deleteDumps from getting an empty id
            // list.
            if (dumps.isEmpty()) return

            // Labels from all dumps of one org are merged, so upsertLabels runs once per org per
            // batch.
            val perOrgLabels = dumps.groupBy {
                it.orgId
            }.mapValues {
                it.value.flatMap { it.labels }
            }

            for((orgId, labels) in perOrgLabels) {
                uniqueLabelRepository.upsertLabels(orgId, labels)
            }

            logger.info("Moving ${dumps.size} records from org_usage_dump to org_usage")

            // A row that clashes on a unique key adds its count to the stored one. Dumps must
            // therefore be deleted after the insert, since reading them again would add their
            // counts twice.
            val insertIntoOrgUsageQuery = """INSERT INTO org_usage (org_id, product, metric, protocol, context, ts, count, labels, labels_hash, enclosing_product_name,
                       enclosing_product_version, source_ip, license_id, run_id, os_name, os_version, os_arch,
                       java_version, java_vendor, executor)
VALUES (:org, :product, :metric, :protocol, :context, :timestamp, :count, :labels, :labelsHash, :enclosingProductName,
        :enclosingProductVersion, :sourceIP, :licenseId, :runId, :osName, :osVersion, :osArch,
        :javaVersion, :javaVendor, :executor)
ON DUPLICATE KEY UPDATE count = count + VALUES(count)"""

            val params = dumps.map {
                it.sqlParams()
            }.toTypedArray<Map<String, Any>>()

            jdbcTemplate.batchUpdate(insertIntoOrgUsageQuery, params)

            logger.info("Moving ${dumps.size} records to org_usage_dump")

            deleteDumps(dumps)
        } while(dumps.size >= batchSize)
    }

    fun findDumps(limit: Int): List<OrgUsageDump> {
        // Keeps exactly the rows deleteBadDumps spares: the org exists, and licenseId is null or
        // belongs to that org.
        val query = entityManager.createQuery("""SELECT d
FROM OrgUsageDump d
WHERE EXISTS (
    SELECT 1
    FROM Organization o
    WHERE o.id = d.orgId
)
AND (
    d.licenseId IS NULL
    OR EXISTS (
        SELECT 1
        FROM License l
        WHERE l.id = d.licenseId
          AND l.organization.id = d.orgId
    )
)
ORDER BY d.ts ASC""", OrgUsageDump::class.java)

        query.setMaxResults(limit)

        return query.resultList
    }

    private fun deleteDumps(dumps: Collection<OrgUsageDump>) {
        val ids = dumps.map { it.id }
        val query = "DELETE FROM org_usage_dump WHERE id IN (:ids)"
        jdbcTemplate.update(query, mapOf("ids" to ids))
    }

    @Transactional
    fun upsertDailyStatsPerProtocol() {
        // Rows are picked by substring match on the protocol column, so a row naming several
        // protocols counts toward each. On a key clash, the stored count is replaced by the new
        // sum, so rerunning gives the same result.
        for(protocol in RalraroProtocol.ALL_PROTOCOLS) {
            val sql = """
                INSERT INTO org_usage_daily_stats (org_id, usage_date, metric, count, protocol, labels, labels_hash)
                SELECT
                    org_id,
                    DATE(ts) AS usage_date,
                    metric,
                    SUM(count) AS count,
                    '$protocol' AS protocol,
                    labels,
                    labels_hash
                FROM org_usage
                WHERE protocol like '%$protocol%'
                GROUP BY org_id, usage_date, metric, protocol, labels_hash
                ON DUPLICATE KEY UPDATE
                    count = VALUES(count)
                """.trimIndent()

            val rows = jdbcTemplate.update(
                sql,
                emptyMap<String, Any>()
            )

            logger.info("Upserted daily usage for protocol=$protocol (rows affected=$rows)")
        }
    }

    @Transactional
    fun upsertDailyTotals() {
        // Example: an org with rows of count 3 and 4 on one day gets total_count 7, and a second
        // run writes 7 again rather than 14.
        val sql = """INSERT INTO org_usage_daily_counts (org_id, usage_date, total_count)
SELECT
    org_id,
    DATE(ts) AS usage_date,
    SUM(count) AS total_count
FROM org_usage
GROUP BY org_id, usage_date
ON DUPLICATE KEY UPDATE
    total_count = VALUES(total_count)"""

        val rows = jdbcTemplate.update(sql, emptyMap<String, Any>())
        logger.info("Upserted daily totals for dashboard (rows affected=$rows)")
    }

    @Transactional
    fun upsertCumulativeTotals() {
        // Each row sums count within a single day per org, metric and labels_hash; earlier days
        // are not added in.
        val sql = """INSERT INTO org_usage_daily_cumulative_total (org_id, usage_date, metric, cumulative_count, labels, labels_hash)
SELECT
    org_id,
    DATE(ts) AS usage_date,
    metric,
    SUM(count) AS cumulative_count,
    labels,
    labels_hash
FROM org_usage
GROUP BY org_id, usage_date, metric, labels_hash
ON DUPLICATE KEY UPDATE
    cumulative_count = VALUES(cumulative_count)"""

        val rows = jdbcTemplate.update(sql, emptyMap<String, Any>())
        logger.info("Upserted daily cumulative totals (rows affected=$rows)")
    }

    @Transactional
    fun deleteBadDumps() {
        // Dumps with no license survive as long as their org exists.
        val sql = """DELETE d
FROM org_usage_dump d
WHERE
    NOT EXISTS (
        SELECT 1
        FROM organization o
        WHERE o.id = d.org_id
    )
    OR (
        d.license_id IS NOT NULL
        AND NOT EXISTS (
            SELECT 1
            FROM license l
            WHERE l.id = d.license_id
              AND l.org_id = d.org_id
        )
    )"""

        val rows = jdbcTemplate.update(sql, emptyMap<String, Any>())

        // Logs only when something was removed.
        if(rows > 0) {
            logger.info("Deleted bad dump records (rows affected=$rows)")
        }
    }
}
