/*
 * Lets an organization administrator read and update the organization's SAML single sign-on
 * settings. Both handlers require canAdministerOrg for the orgId in the path and call SsoService.
 * Each turns a null result into an empty 404 response. Otherwise the SAMLConfig is turned into a
 * SAMLConfigResponse by toSamlConfigResponse and returned with status 200.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.SAMLConfig
import io.ralraro.insights.backend.internal.models.dtos.sso.SAMLConfigRequest
import io.ralraro.insights.backend.internal.models.dtos.sso.SAMLConfigResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.SSOConfiguration")
class SsoConfigController(
    private val ssoService: SsoService
) {
    @GetMapping("/api/organizations/{orgId}/sso-config")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun getSsoConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): ResponseEntity<SAMLConfigResponse> {
        val config = ssoService.getSamlConfig(orgId)
        // A null from getSamlConfig yields 404 with no body rather than an empty configuration
        // object.
        return if (config != null) {
            ResponseEntity.ok().body(toSamlConfigResponse(config))
        } else {
            ResponseEntity.notFound().build()
        }
    }

    @PostMapping("/api/organizations/{orgId}/sso-config")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun updateSsoConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: SAMLConfigRequest
    ): ResponseEntity<SAMLConfigResponse> {
        // Each of the five request fields is passed by name without change or validation here; any
        // checking happens in SsoService.
        val config = ssoService.updateSamlConfig(
            orgId = orgId,
            spEntityId = request.spEntityId,
            idpEntityId = request.idpEntityId,
            metadataUrl = request.metadataUrl,
            certificate = request.certificate,
            enabled = request.enabled
        )
        // A null from updateSamlConfig is likewise answered with 404 instead of an error status.
        return if (config != null) {
            ResponseEntity.ok().body(toSamlConfigResponse(config))
        } else {
            ResponseEntity.notFound().build()
        }
    }

    /**
     * Copies the same five fields that the update accepts, so each value sent in a POST comes back
     * under the same name in later GET responses.
     */
    private fun toSamlConfigResponse(config: SAMLConfig): SAMLConfigResponse {
        return SAMLConfigResponse(
            spEntityId = config.spEntityId,
            idpEntityId = config.idpEntityId,
            metadataUrl = config.metadataUrl,
            certificate = config.certificate,
            enabled = config.enabled
        )
    }
}
