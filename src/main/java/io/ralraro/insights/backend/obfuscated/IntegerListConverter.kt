/*
 * Stores a list of integers (such as notification threshold percentages) as JSON array text in one
 * column. Null is kept as null both ways, and blank text reads back as null.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/**
 * Without autoApply, an entity field uses this converter only when it names it explicitly.
 */
@Converter
class IntegerListConverter : AttributeConverter<List<Int>?, String?> {
    companion object {
        private val objectMapper = ObjectMapper().registerKotlinModule()
    }

    override fun convertToDatabaseColumn(attribute: List<Int>?): String? {
        return attribute?.let { objectMapper.writeValueAsString(it) }
    }

    override fun convertToEntityAttribute(dbData: String?): List<Int>? {
        // The blank check comes first because Jackson rejects empty input.
        if (dbData.isNullOrBlank()) return null
        return objectMapper.readValue(dbData, jacksonTypeRef<List<Int>>())
    }
}
