/*
 * Stores a string collection as JSON array text in one column; a null collection is written as an
 * empty array, and null or blank text reads back as an empty list.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/**
 * Without autoApply, an entity field uses this converter only when it names it explicitly.
 */
@Converter
class StringListConverter : AttributeConverter<Collection<String>, String> {
    companion object {
        private val objectMapper = ObjectMapper().registerKotlinModule()
    }

    fun serialize(values: Collection<String>?): String = objectMapper.writeValueAsString(values ?: emptyList<String>())

    fun deserialize(value: String?): Collection<String> {
        // The blank check comes first because Jackson rejects empty input.
        if (value.isNullOrBlank()) return emptyList()
        return objectMapper.readValue(value, StringListTypeReference())
    }

    override fun convertToDatabaseColumn(attribute: Collection<String>?): String {
        return serialize(attribute)
    }

    override fun convertToEntityAttribute(dbData: String?): Collection<String> {
        return deserialize(dbData)
    }
}
