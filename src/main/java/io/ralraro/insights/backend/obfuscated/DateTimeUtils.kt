/*
 * Reads the creation time that a build report carries as UTC wall-clock time, the form in which
 * build timestamps are stored; a report without one is stamped with the current time.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

object DateTimeUtils {
    fun toLocalDateTime(value: String?): LocalDateTime {
        if (value.isNullOrBlank()) return LocalDateTime.now(ZoneOffset.UTC)
        return runCatching { OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime() }
            .getOrElse { LocalDateTime.parse(value) }
    }
}
