package io.ralraro.insights.backend.internal.models.enums

/**
 * Whether a service provides (is tested against) or consumes (stubs) a specification; value is the
 * stored and requested text.
 */
enum class SpecMode(val value: String) {
    PROVIDE("provide"),
    CONSUME("consume"),
}
