package io.ralraro.insights.backend

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * Marks classes that the Kotlin no-arg compiler plugin gives a synthetic no-argument constructor.
 */
annotation class NoArgs

@SpringBootApplication
class InsightsBackendApplication

fun main(args: Array<String>) {
    runApplication<InsightsBackendApplication>(*args)
}
