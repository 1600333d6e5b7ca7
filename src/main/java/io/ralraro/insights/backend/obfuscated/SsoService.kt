/*
 * Reads and saves an organization's SAML configuration and keeps the relying-party registrations
 * in step with it. Each organization is registered under its own id, which is what
 * /saml2/authenticate/{orgId} names. An enabled configuration is turned into a registration from
 * the identity provider's metadata, picking the provider whose entity id was configured and
 * adding the configured certificate, if any, as a verification credential; a disabled one is
 * unregistered. On startup the enabled configurations already stored are registered again.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.SAMLConfig
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.security.saml2.core.Saml2X509Credential
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@Service
@Qualifier("ralraro.SsoService")
class SsoService(
    private val organizationService: OrganizationService,
    private val registrationRepository: MutableRelyingPartyRegistrationRepository,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Transactional(readOnly = true)
    fun getSamlConfig(orgId: String): SAMLConfig? = organizationService.getOrganization(orgId).getSAMLConfig()

    @Transactional(rollbackFor = [Exception::class])
    fun updateSamlConfig(
        orgId: String,
        spEntityId: String,
        idpEntityId: String,
        metadataUrl: String,
        certificate: String?,
        enabled: Boolean,
    ): SAMLConfig? {
        val organization = organizationService.getOrganization(orgId)
        organization.addSAMLConfig(spEntityId, idpEntityId, metadataUrl, certificate, enabled)
        val config = organization.getSAMLConfig()
        // The registration is built before saving, so metadata that cannot be used leaves the
        // stored configuration unchanged.
        val registration = config?.takeIf { it.enabled }?.let { buildRegistration(orgId, it) }
        organizationService.saveOrganization(organization)

        if (registration != null) {
            registrationRepository.addRegistration(registration)
        } else {
            registrationRepository.removeRegistration(orgId)
        }
        return config
    }

    @EventListener(ApplicationReadyEvent::class)
    fun registerStoredConfigs() {
        organizationService.getOrganizationsWithSamlConfig().forEach { organization ->
            val config = organization.getSAMLConfig()?.takeIf { it.enabled } ?: return@forEach
            // One organization's unreachable metadata must not keep the others from registering.
            try {
                registrationRepository.addRegistration(buildRegistration(organization.id, config))
            } catch (e: Exception) {
                logger.error("Unable to register SAML relying party for organization {}: {}", organization.id, e.message, e)
            }
        }
    }

    private fun buildRegistration(orgId: String, config: SAMLConfig): RelyingPartyRegistration {
        val registrations = RelyingPartyRegistrations.collectionFromMetadataLocation(config.metadataUrl).map { builder ->
            builder.registrationId(orgId).entityId(config.spEntityId)
            config.certificate?.let { pem ->
                builder.assertingPartyMetadata { party ->
                    party.verificationX509Credentials { it.add(Saml2X509Credential.verification(parseCertificate(pem))) }
                }
            }
            builder.build()
        }
        return registrations.firstOrNull { it.assertingPartyMetadata.entityId == config.idpEntityId }
            ?: throw BadRequestException("Identity provider ${config.idpEntityId} not found in metadata at ${config.metadataUrl}")
    }

    private fun parseCertificate(pem: String): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(pem.trim().byteInputStream()) as X509Certificate
}
