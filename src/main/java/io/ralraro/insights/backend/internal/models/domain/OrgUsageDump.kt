/*
 * Maps one raw usage record to the org_usage_dump table, with its labels stored as JSON text
 * through StringListConverter. withAppendedLabel returns a copy with one more label, or the same
 * instance when the label is null, blank or already present. sqlParams flattens the record into
 * named SQL parameters, normalizing the labels and deriving a hash from them.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.StringListConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDateTime
import java.util.UUID

/**
 * A raw usage record as reported by a product run, waiting in org_usage_dump until the migrator
 * moves it into org_usage.
 */
@Entity
@Table(name = "org_usage_dump")
data class OrgUsageDump(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long = 0,
    @Column(name = "org_id") val orgId: String,
    @Column(name = "product") val product: String,
    @Column(name = "metric") val metric: String,
    @Column(name = "protocol") val protocol: String? = null,
    @Column(name = "context") val context: String? = null,
    @Column(name = "ts") val ts: LocalDateTime,
    @Column(name = "count") val count: Long = 1,
    @Convert(converter = StringListConverter::class)
    @Column(name = "labels", columnDefinition = "JSON") val labels: List<String> = emptyList(),
    @Column(name = "enclosing_product_name") val enclosingProductName: String? = null,
    @Column(name = "enclosing_product_version") val enclosingProductVersion: String? = null,
    @Column(name = "source_ip") val sourceIP: String? = null,
    @Column(name = "license_id") val licenseId: UUID? = null,
    @Column(name = "run_id") val runId: String? = null,
    @Column(name = "os_name") val osName: String? = null,
    @Column(name = "os_version") val osVersion: String? = null,
    @Column(name = "os_arch") val osArch: String? = null,
    @Column(name = "java_version") val javaVersion: String? = null,
    @Column(name = "java_vendor") val javaVendor: String? = null,
    @Column(name = "executor") val executor: String? = null,
) {
    /** Adds the licensee as a label, so usage can be told apart per licence holder. */
    fun withAppendedLabel(label: String?): OrgUsageDump =
        if (label.isNullOrBlank() || label in labels) this else copy(labels = labels + label)

    /**
     * The cast is unchecked because protocol, context and the other nullable fields go in as they
     * are, so the returned map can hold null values despite its declared non-null value type;
     * callers must accept nulls.
     */
    @Suppress("UNCHECKED_CAST")
    fun sqlParams(): Map<String, Any> {
        // Labels are trimmed, lowercased and sorted, so the same set in any order or case gives
        // the same text and hash; for example [" B", "a"] becomes [a, b], joined as "a,b".
        // Duplicates are kept.
        val sortedLabels = labels.map { it.trim().lowercase() }.sorted()
        // labelsHash is String.hashCode of the comma-joined sorted labels, written as decimal
        // text, and licenseId is passed as its string form or null.
        return mapOf(
            "org" to orgId, "product" to product, "metric" to metric, "protocol" to protocol,
            "context" to context, "timestamp" to ts, "count" to count,
            "labels" to StringListConverter().serialize(sortedLabels),
            "labelsHash" to sortedLabels.joinToString(",").hashCode().toString(),
            "enclosingProductName" to enclosingProductName, "enclosingProductVersion" to enclosingProductVersion,
            "sourceIP" to sourceIP, "licenseId" to licenseId?.toString(), "runId" to runId,
            "osName" to osName, "osVersion" to osVersion, "osArch" to osArch,
            "javaVersion" to javaVersion, "javaVendor" to javaVendor, "executor" to executor,
        ) as Map<String, Any>
    }
}
