/*
 * Accepts login credentials as a JSON body instead of form parameters. The base filter routes
 * requests for /api/auth/login here. This class reads a LoginRequest with Jackson and hands email
 * and password to the AuthenticationManager. Whatever authenticate returns or throws is then
 * handled by the base filter's success and failure processing.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.dtos.request.LoginRequest

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.jsonAuthenticationFilter")
class JsonAuthenticationFilter(
    private val objectMapper: ObjectMapper,
    authenticationManager: AuthenticationManager
) : AbstractAuthenticationProcessingFilter("/api/auth/login", authenticationManager) {

    override fun attemptAuthentication(
        request: HttpServletRequest,
        response: HttpServletResponse
    ): Authentication? {
        // Non-POST requests are rejected with MethodNotAllowedException before the body is read.
        if (request.method != "POST") throw MethodNotAllowedException("Authentication method not supported: ${request.method}")

        // The input stream can be consumed only once. A malformed body makes readValue throw a
        // Jackson exception rather than an AuthenticationException.
        val credentials = objectMapper.readValue(request.inputStream, LoginRequest::class.java)
        // The two-argument constructor builds an unauthenticated token, and the manager returns
        // the authenticated one on success.
        val authentication = UsernamePasswordAuthenticationToken(credentials.email, credentials.password)
        
        return authenticationManager.authenticate(authentication)
    }
}
