/*
 * In-memory store of the SAML relying-party registrations, one per organization, keyed by
 * registration id. Registrations are added and removed while the application runs, as
 * organizations save their SSO configuration, so the map is safe for concurrent use.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
import java.util.concurrent.ConcurrentHashMap

class DynamicRelyingPartyRegistrationRepository : MutableRelyingPartyRegistrationRepository {
    private val registrations = ConcurrentHashMap<String, RelyingPartyRegistration>()

    override fun findByRegistrationId(registrationId: String): RelyingPartyRegistration? = registrations[registrationId]

    override fun addRegistration(registration: RelyingPartyRegistration) {
        registrations[registration.registrationId] = registration
    }

    override fun removeRegistration(registrationId: String) {
        registrations.remove(registrationId)
    }
}
