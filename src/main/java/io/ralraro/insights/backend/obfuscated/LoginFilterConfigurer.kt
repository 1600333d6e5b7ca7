/*
 * Attaches JsonAuthenticationFilter to the security chain with "/api/auth/login" as its default
 * processing URL.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.config.annotation.web.HttpSecurityBuilder
import org.springframework.security.config.annotation.web.configurers.AbstractAuthenticationFilterConfigurer
import org.springframework.security.web.util.matcher.RequestMatcher

class LoginFilterConfigurer<H : HttpSecurityBuilder<H>>(
    filter: JsonAuthenticationFilter,
) : AbstractAuthenticationFilterConfigurer<H, LoginFilterConfigurer<H>, JsonAuthenticationFilter>(filter, "/api/auth/login") {
    /**
     * Matches only on an exact servletPath and POST, so a trailing slash or another method is not
     * handled. A null URL never matches.
     */
    override fun createLoginProcessingUrlMatcher(loginProcessingUrl: String?): RequestMatcher = RequestMatcher { request ->
        request.servletPath == loginProcessingUrl && request.method == "POST"
    }
}
