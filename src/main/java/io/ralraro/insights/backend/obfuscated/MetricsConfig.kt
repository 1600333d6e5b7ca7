/*
 * Registers a Micrometer TimedAspect bean backed by the application's MeterRegistry, so methods
 * annotated with @Timed record timer metrics there.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.aop.TimedAspect
import io.micrometer.core.instrument.MeterRegistry

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class MetricsConfig {
    @Bean
    fun timedAspect(registry: MeterRegistry): TimedAspect {
        return TimedAspect(registry)
    }
}
