/*
 * Turns a request's zoned start or end date into the UTC wall-clock LocalDateTime in which build
 * timestamps are stored, so it can be compared with build_ts columns.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

object DateConverter {
    // 2025-01-07T12:00+02:00 becomes 2025-01-07T10:00.
    fun toDateTime(dateTime: ZonedDateTime): LocalDateTime =
        dateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()
}
