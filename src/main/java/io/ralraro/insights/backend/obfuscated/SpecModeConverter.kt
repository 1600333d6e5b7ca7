/*
 * JPA converter, applied to every SpecMode attribute, that stores a mode as its value string and
 * maps a stored string back to the entry with that value.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter(autoApply = true)
class SpecModeConverter : AttributeConverter<SpecMode, String> {
    private val values = SpecMode.entries.map { it.value }

    fun toColumn(mode: SpecMode?): String? {
        return mode?.value
    }

    /**
     * An unmatched string throws BadRequestException listing every allowed value.
     */
    fun fromColumn(s: String): SpecMode {
        return SpecMode.entries.find { it.value == s }
            ?: throw BadRequestException("Invalid spec mode: $s, must be one of ${values.joinToString(", ")}")
    }

    override fun convertToDatabaseColumn(attribute: SpecMode?): String? {
        return toColumn(attribute)
    }

    override fun convertToEntityAttribute(dbData: String): SpecMode {
        return fromColumn(dbData)
    }
}
