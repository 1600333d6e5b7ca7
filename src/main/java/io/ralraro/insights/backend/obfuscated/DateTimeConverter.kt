/*
 * Maps every Joda DateTime attribute to a SQL Timestamp through epoch milliseconds, with null kept
 * as null both ways.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import java.sql.Timestamp
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

@Converter(autoApply = true)
class DateTimeConverter : AttributeConverter<DateTime, Timestamp> {

    fun toDateTime(timestamp: Timestamp?): DateTime? {
        // Only the instant is stored, so the value always comes back in the JVM default zone,
        // whatever zone it was written in.
        return timestamp?.let { DateTime(it.time, DateTimeZone.forTimeZone(TimeZone.getDefault())) }
    }

    fun toTimestamp(dateTime: DateTime?): Timestamp? {
        return dateTime?.let { Timestamp(it.toDateTime().millis) }
    }

    override fun convertToEntityAttribute(dbData: Timestamp?): DateTime? {
        return toDateTime(dbData)
    }

    override fun convertToDatabaseColumn(attribute: DateTime?): Timestamp? {
        return toTimestamp(attribute)
    }
}
