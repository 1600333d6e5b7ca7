package io.ralraro.insights.backend.obfuscated

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository

interface MutableRelyingPartyRegistrationRepository : RelyingPartyRegistrationRepository {
    /**
     * Adds a new RelyingPartyRegistration to the repository.
     * @param registration The registration to add
     */
    fun addRegistration(registration: RelyingPartyRegistration)

    /**
     * Removes a RelyingPartyRegistration from the repository.
     * @param registrationId The ID of the registration to remove
     */
    fun removeRegistration(registrationId: String)
}
