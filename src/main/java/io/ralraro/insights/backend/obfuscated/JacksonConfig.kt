/*
 * Adjusts the application's shared ObjectMapper in place. Spring calls this @Autowired method with
 * the mapper bean, which then gains Joda, java.time and Kotlin support, writes dates as ISO text
 * instead of numeric timestamps, and uses UTC. Beans that inject that mapper, such as the
 * scheduler serializer, share these settings.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Configuration
import java.util.TimeZone

@Configuration
@Qualifier("ralraro.PersistenceConfig")
class JacksonConfig {
    @Autowired
    fun objectMapper(objectMapper: ObjectMapper): ObjectMapper {
        objectMapper
            .registerModule(JodaModule())
            .registerModule(JavaTimeModule())
            .registerKotlinModule()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setTimeZone(TimeZone.getTimeZone("UTC"))
        return objectMapper
    }
}
