/*
 * A null organization or a missing SAML config both count as disabled.
 */
package io.ralraro.insights.backend.internal.models.domain

fun Organization?.hasSamlEnabled(): Boolean = this?.SAMLConfig?.enabled ?: false
