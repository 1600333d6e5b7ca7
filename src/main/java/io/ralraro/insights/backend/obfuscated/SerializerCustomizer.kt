/*
 * Returns a Jackson serializer built on the given mapper, so task data is stored as JSON using
 * that mapper's modules and settings.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kagkarlsson.scheduler.boot.config.DbSchedulerCustomizer
import com.github.kagkarlsson.scheduler.serializer.JacksonSerializer
import com.github.kagkarlsson.scheduler.serializer.Serializer
import java.util.Optional

class SerializerCustomizer(private val mapper: ObjectMapper) : DbSchedulerCustomizer {
    override fun serializer(): Optional<Serializer> {
        return Optional.of(JacksonSerializer(mapper))
    }
}
