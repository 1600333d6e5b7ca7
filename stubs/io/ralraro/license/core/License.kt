/*
 * Stand-in for the maker's licence core library, which is served nowhere: the licence types, user
 * types, protocols and the version 3 licence payload, with only the members this backend calls.
 */
package io.ralraro.license.core

import org.joda.time.DateTime
import org.joda.time.Duration
import java.net.URL
import java.util.UUID

enum class LicenseType { ENTERPRISE }

enum class UserType { INDIVIDUAL, SERVICE_ACCOUNT }

enum class RalraroProtocol(val displayName: String) {
    HTTP("HTTP"), KAFKA("Kafka"), GRAPHQL("GraphQL"), GRPC("gRPC");

    companion object {
        val ALL_PROTOCOLS: List<String> = entries.map { it.name.lowercase() }

        fun getAllProtocolsMap(): Map<String, String> = entries.associate { it.name.lowercase() to it.displayName }
    }
}

data class LicenseV3(
    val licensee: String,
    val startDate: DateTime,
    val duration: Duration,
    val licenseType: LicenseType,
    val rateLimit: Int,
    val orgId: String,
    val insightsServerURL: URL,
    val id: UUID,
    val userType: UserType,
) {
    /** The fields in a fixed order, one `key=value` per line: the text that the generator signs. */
    fun toPayload(): String = listOf(
        "version" to "3", "id" to id, "licensee" to licensee, "startDate" to startDate.millis,
        "durationMs" to duration.millis, "licenseType" to licenseType, "rateLimit" to rateLimit,
        "orgId" to orgId, "insightsServerURL" to insightsServerURL, "userType" to userType,
    ).joinToString("\n") { (key, value) -> "$key=$value" }
}
