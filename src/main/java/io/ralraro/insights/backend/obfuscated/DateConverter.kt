/*
 * Turns the zoned dates of a dashboard request into the UTC wall-clock time in which build
 * timestamps are stored.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

object DateConverter {
    fun toDateTime(date: ZonedDateTime): LocalDateTime = date.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()
}
