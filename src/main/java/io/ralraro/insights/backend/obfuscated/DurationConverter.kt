/*
 * Maps every Joda Duration attribute to a column of milliseconds and back, with null passed
 * through unchanged in both directions.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import org.joda.time.Duration

@Converter(autoApply = true)
class DurationConverter : AttributeConverter<Duration, Long> {

    fun toDuration(millis: Long?): Duration? {
        // A stored 1500 reads back as a 1.5 second Duration.
        return millis?.let { Duration(it) }
    }

    fun toMillis(duration: Duration?): Long? {
        return duration?.millis
    }

    override fun convertToEntityAttribute(dbData: Long?): Duration? {
        return toDuration(dbData)
    }

    override fun convertToDatabaseColumn(attribute: Duration?): Long? {
        return toMillis(attribute)
    }
}
