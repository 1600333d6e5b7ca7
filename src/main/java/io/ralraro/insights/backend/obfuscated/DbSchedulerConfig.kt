/*
 * Gives db-scheduler a customizer that serializes task data with the application's ObjectMapper.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kagkarlsson.scheduler.boot.config.DbSchedulerCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class DbSchedulerConfig {
    @Bean
    fun dbSchedulerCustomizer(mapper: ObjectMapper): DbSchedulerCustomizer {
        return SerializerCustomizer(mapper)
    }
}
