/*
 * Data-class key whose equality uses all four fields, with protocol defaulting to unknown.
 */
package io.ralraro.insights.backend.obfuscated

import java.util.UUID

data class ProductFeatureProtocolContextKey(
    val product: String,
    val feature: String,
    val protocol: String = "unknown",
    val context: UUID? = null
)
