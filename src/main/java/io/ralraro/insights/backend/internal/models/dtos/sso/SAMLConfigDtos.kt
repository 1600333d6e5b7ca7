/*
 * SAML SSO settings as submitted and as returned; a request without them is disabled and has no
 * certificate.
 */
package io.ralraro.insights.backend.internal.models.dtos.sso

data class SAMLConfigRequest(
    val spEntityId: String,
    val idpEntityId: String,
    val metadataUrl: String,
    val certificate: String? = null,
    val enabled: Boolean = false,
)

data class SAMLConfigResponse(
    val spEntityId: String,
    val idpEntityId: String,
    val metadataUrl: String,
    val certificate: String?,
    val enabled: Boolean,
)
