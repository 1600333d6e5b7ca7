/*
 * Handles a successful SAML login. It reads the email from the assertion's NameID and creates a
 * user on the first login, adding that user to the organization matched by the email's domain. It
 * then records the last login and replaces the security context with an application token. Finally
 * it redirects to the dashboard with the user profile encoded as JSON. Each failure path instead
 * sets an error status, writes a JSON error map and returns early.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@Component @Qualifier("ralraro.customSamlAuthenticationSuccessHandler")
class SamlAuthenticationSuccessHandler(
    private val userService: UserService,
    private val objectMapper: ObjectMapper,
    private val organizationService: OrganizationService,
    private val userDetailsService: UserDetailsService
) : AuthenticationSuccessHandler {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    @Transactional
    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        // Only SAML logins are handled. Any other Authentication gets a 500 and never reaches the
        // user lookup.
        if (authentication !is Saml2Authentication) {
            logger.info("[SAML authentication]: Unknown Authentication type: {}", authentication.javaClass.name)
            response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
            objectMapper.writeValue(response.writer, mapOf("error" to "Unexpected authentication type"))
            return
        }

        // An unchecked cast: a principal of any other type throws ClassCastException here.
        val principal = authentication.principal as Saml2AuthenticatedPrincipal
        val email = principal.name
        val attributes = principal.attributes


        // The name comes from a Java API and is not null-checked by Kotlin, so this guard is what
        // makes email non-null for the rest of the method.
        if (email == null) {
            logger.info("[SAML authentication]: Email not found in SAML authentication response")
            response.status = HttpServletResponse.SC_BAD_REQUEST
            objectMapper.writeValue(response.writer, mapOf("error" to "Email (NameID) not found in SAML assertion"))
            return
        }

        logger.info("[SAML authentication]: SAML authentication response received with name {} and attributes: {}", principal.name, attributes)

        val user = userService.findUserByEmail(email)
        // substringAfter returns the whole string when there is no "@", so the full NameID would
        // then be used as the domain.
        val domain = email.substringAfter("@")
        // The organization is looked up for every login, including existing users, before the code
        // knows whether onboarding is needed.
        val organization = organizationService.getOrganizationByEmailDomain(domain)

        logger.info("[SAML authentication]: Onboarding user with email: {} into organization: {}", email, organization.name)

        // Onboarding runs only on a first login. Existing users skip straight to loading their
        // details.
        if (user == null) {
            try {
                logger.info("[SAML authentication]: User not found. Creating new user for email: {}", email)
                val newUser = userService.createUser(email, attributes)
                organizationService.addUserToOrganization(newUser, organization)
            } catch (e: Exception) {
                response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
                objectMapper.writeValue(response.writer, mapOf("error" to "Failed to onboard user: ${e.message}"))
                return
            }
        }

        // The details are loaded after any creation so that a newly onboarded user is found. The
        // cast requires the configured UserDetailsService to return InsightsUserDetails.
        val userDetails = userDetailsService.loadUserByUsername(email) as InsightsUserDetails
        logger.info("[SAML authentication]: Updated last login time for user with email: {}", email)
        userService.updateLastLogin(email)
        authenticateUser(userDetails, authentication)
        // The profile JSON is URL-encoded as UTF-8 so it can travel as a single query parameter.
        response.sendRedirect("/dashboard/login-sso?profile=${URLEncoder.encode(objectMapper.writeValueAsString(userDetails), StandardCharsets.UTF_8)}")
    }

    private fun authenticateUser(
        userDetails: InsightsUserDetails,
        authentication: Saml2Authentication
    ) {
        // The principal becomes the application's user details, and the authorities come from
        // those details rather than from the SAML assertion. The original SAML credentials are
        // kept.
        val auth = UsernamePasswordAuthenticationToken(userDetails, authentication.credentials, userDetails.authorities)
        SecurityContextHolder.getContext().authentication = auth
    }
}
