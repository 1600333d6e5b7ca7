/*
 * Stores per-organisation labels with a last-seen time and lists the labels seen in a date window.
 * upsertLabels writes each label with an insert whose duplicate-key branch only refreshes
 * last_seen, and findLabels reads them back by org and last_seen range.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDate
import java.time.LocalTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.UniqueLabelRepository")
class UniqueLabelRepository(
    val jdbcTemplate: NamedParameterJdbcTemplate,
) {
    fun upsertLabels(orgId: String, labels: Collection<String>) {
        val sql =
            """
            INSERT INTO unique_labels (label, org_id, last_seen)
            VALUES (:label, :orgId, CURRENT_TIMESTAMP)
            ON DUPLICATE KEY UPDATE last_seen = CURRENT_TIMESTAMP
            """.trimIndent()

        // Each label is trimmed and lowercased first, so " Api " and "api" are written as the same
        // value. Every label costs its own statement.
        labelsToUpsert(labels).forEach { label ->
            val normalizedLabel = label.trim().lowercase()
            jdbcTemplate.update(
                sql,
                mapOf(
                    "label" to normalizedLabel,
                    "orgId" to orgId,
                ),
            )
        }
    }

    // Labels merged from several dumps repeat, so each normalized value is upserted only once.
    private fun labelsToUpsert(labels: Collection<String>): List<String> =
        labels.distinctBy { it.trim().lowercase() }

    fun findLabels(
        orgId: String,
        startDate: LocalDate,
        endDate: LocalDate,
    ): Set<String> {
        val sql =
            """
            SELECT label FROM unique_labels 
            where
                org_id = :orgId
                and last_seen >= :startDate
                and last_seen <= :endDate
            ORDER BY label ASC
            """.trimIndent()

        val params =
            mapOf(
                "orgId" to orgId,
                "startDate" to startDate,
                "endDate" to endDate.atTime(LocalTime.MAX),
            )

        // toSet keeps the ORDER BY sequence and drops any repeated label.
        return jdbcTemplate.queryForList(sql, params, String::class.java).toSet()
    }
}
