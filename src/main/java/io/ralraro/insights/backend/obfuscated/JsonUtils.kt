/*
 * Writes report parts as JSON strings for the build rows, keeping null as null.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object JsonUtils {
    private val objectMapper = jacksonObjectMapper()

    fun toJsonString(value: Any?): String? = value?.let { objectMapper.writeValueAsString(it) }
}
