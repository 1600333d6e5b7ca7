/*
 * Adds SAML service-provider and identity-provider settings to SSOConfig, stored in the shared
 * sso_config table as rows whose sso_type is SAML.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.DiscriminatorValue
import jakarta.persistence.Entity
import jakarta.persistence.Lob

/**
 * The certificate is optional and maps to a large-object column.
 */
@Entity
@DiscriminatorValue("SAML")
class SAMLConfig(
    organization: Organization,
    @Column(name = "sp_entity_id") var spEntityId: String,
    @Column(name = "idp_entity_id") var idpEntityId: String,
    @Column(name = "metadata_url") var metadataUrl: String,
    @Column(name = "certificate") @Lob var certificate: String? = null,
    enabled: Boolean = false,
) : SSOConfig(organization = organization, enabled = enabled)
