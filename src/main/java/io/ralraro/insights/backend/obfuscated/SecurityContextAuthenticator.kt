/*
 * Replaces the current security context's authentication with one for the named user. It loads
 * that user's details and authorities afresh but keeps the existing credentials.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service

@Service
class SecurityContextAuthenticator(private val userDetailsService: InsightsUserDetailsService) {
    fun authenticateAs(username: String) {
        val userDetails = userDetailsService.loadUserByUsername(username)
        // An authentication must already be present in the context, since its credentials are
        // carried over into the new token.
        val currentAuthentication = SecurityContextHolder.getContext().authentication
        val authentication = UsernamePasswordAuthenticationToken(
            userDetails, currentAuthentication.credentials, userDetails.authorities
        )
        SecurityContextHolder.getContext().authentication = authentication
    }
}
