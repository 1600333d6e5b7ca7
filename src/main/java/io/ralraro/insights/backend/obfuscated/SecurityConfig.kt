/*
 * Builds the application's Spring Security filter chain from a JSON login filter, SAML2 login and
 * logout, a session-backed CSRF token, response security headers, and a list of public paths
 * checked before a blanket authenticated rule. securityFilterChain registers the filter and then
 * passes each part of HttpSecurity to a small private configure method. The handlers that write
 * JSON live in the companion object and take the SecurityConfig instance as an argument, because
 * the companion has no implicit outer instance through which to reach the injected
 * ErrorResponseWriter, ObjectMapper and Environment. Both configuration properties read here are
 * dereferenced with !!, so the chain cannot be built unless they are set.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.domain.DEMO_ORG_ID
import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LoginConfigurer
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LogoutConfigurer
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.logout.HeaderWriterLogoutHandler
import org.springframework.security.web.csrf.CsrfException
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository
import org.springframework.security.web.header.writers.ClearSiteDataHeaderWriter
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter
import org.springframework.security.web.header.writers.StaticHeadersWriter
import org.springframework.security.web.util.matcher.RequestMatcher

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true)
@Qualifier("ralraro.SecurityConfig")
class SecurityConfig(
    private val errorResponseWriter: ErrorResponseWriter,
    private val successHandler: SamlAuthenticationSuccessHandler,
    private val environment: Environment,
    private val userDetailsService: UserDetailsService,
    private val objectMapper: ObjectMapper
)  {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * The order of the configurer calls below does not set the order of the filters. Spring
     * Security sorts its filters itself, and addFilterAt fixes the JSON filter's slot.
     */
    @Bean
    fun securityFilterChain(http: HttpSecurity, jsonAuthenticationFilter: JsonAuthenticationFilter): SecurityFilterChain {
        // addFilterAt gives the JSON filter the position that the form login filter would take, so
        // it runs before the authorization checks.
        val security = http
            .addFilterAt(jsonAuthenticationFilter, UsernamePasswordAuthenticationFilter::class.java)
        // The configurer wraps the same filter instance, and the customizer installs the JSON
        // success and failure handlers when with() applies it.
        val loginFilterConfigurer = LoginFilterConfigurer<HttpSecurity>(jsonAuthenticationFilter)
        val customizer = jsonAuthenticationCustomizer()
        security
            .with(loginFilterConfigurer) { applyCustomizer(customizer, it) }
            .sessionManagement(::configureSessionManagement)
            .csrf(::configureCsrf)
            .headers(::configureHeaders)
            .authorizeHttpRequests(::configureAuthorization)
            .saml2Login(::configureSaml2Login)
            .saml2Logout(::configureSaml2Logout)
            .exceptionHandling(::configureExceptionHandling)
            .userDetailsService(userDetailsService)
            .logout { configureLogout(this, it) }

        // security and http are the same builder, so building http yields a chain with every
        // setting above.
        return http.build()
    }

    /**
     * The returned lambda captures this instance, so the companion's configureJsonAuthentication
     * can reach the ObjectMapper.
     */
    private fun jsonAuthenticationCustomizer(): (LoginFilterConfigurer<HttpSecurity>) -> Unit {
        return { configureJsonAuthentication(this, it) }
    }

    /**
     * SAML single logout is served under /logout/saml2, separate from the JSON logout URL set in
     * configureLogout.
     */
    private fun configureSaml2Logout(saml2Logout: Saml2LogoutConfigurer<HttpSecurity>) {
        saml2Logout.logoutUrl("/logout/saml2")
    }

    /**
     * A failed SAML login goes through the shared ErrorResponseWriter, while a successful one goes
     * to the injected SamlAuthenticationSuccessHandler.
     */
    private fun configureSaml2Login(saml2Login: Saml2LoginConfigurer<HttpSecurity>) {
        saml2Login.failureHandler { request, response, exception ->
            handleLoginFailure(this, request, response, exception)
        }
        saml2Login.successHandler(successHandler)
        // The registrations come from the @Primary repository bean, whose type also exposes
        // addRegistration and removeRegistration.
        saml2Login.relyingPartyRegistrationRepository(relyingPartyRegistrationRepository())
    }

    /**
     * Both handlers answer with an ErrorResponse body. The entry point covers requests that lack
     * authentication, and the access-denied handler covers requests refused by an authorization or
     * CSRF check.
     */
    private fun configureExceptionHandling(exceptionHandling: ExceptionHandlingConfigurer<HttpSecurity>) {
        exceptionHandling
            .authenticationEntryPoint { request, response, exception ->
                handleUnauthenticated(this, request, response, exception)
            }
            .accessDeniedHandler { request, response, exception ->
                handleAccessDenied(this, request, response, exception)
            }
    }

    /**
     * IF_REQUIRED lets Spring create an HTTP session only when a component needs one, such as the
     * session-backed CSRF token repository or a stored login.
     */
    private fun configureSessionManagement(sessionManagement: SessionManagementConfigurer<HttpSecurity>) {
        sessionManagement.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
    }

    /**
     * Matchers are tried in the order they are registered and the first match decides, so every
     * permitAll entry must stay before the final anyRequest rule.
     */
    private fun configureAuthorization(auth: AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry) {
        // permitAll only skips authentication and authorization. State-changing requests on these
        // paths still need a CSRF token unless configureCsrf exempts them.
        auth
            .requestMatchers("/").permitAll()
            .requestMatchers("/swagger-ui/**", "/v3/api-docs/**", "/v3/api-docs.yaml").permitAll()
            .requestMatchers("/actuator/**").permitAll()
            .requestMatchers("/api/auth/**").permitAll()
            .requestMatchers("/api/csrf/token").permitAll()
            .requestMatchers("/api/github-build-report").permitAll()
            .requestMatchers("/api/build-report").permitAll()
            .requestMatchers("/api/builds/reports").permitAll()
            .requestMatchers("/api/contracts/operations").permitAll()
            .requestMatchers("/api/v2/contracts/operations").permitAll()
            .requestMatchers("/api/orgs/**/consume").permitAll()
            .requestMatchers("/api/orgs/**/consume/bulk").permitAll()
            .requestMatchers("/api/orgs/**/operation/consumers").permitAll()
            .requestMatchers("/api/orgs/**/license").permitAll()
            .requestMatchers("/api/invite/**").permitAll()
            .requestMatchers("/api/license/poll").permitAll()
            .requestMatchers("/api/orgs/{orgId}/licenses/status/{licenseId}").permitAll()
            .requestMatchers("/login/**").permitAll()
            .requestMatchers("/saml2/**").permitAll()
            .requestMatchers("/dashboard/**").permitAll()
            .requestMatchers("/favicon.ico").permitAll()
            .requestMatchers(RequestMatcher { request -> isExemptOrgRequest(request) }).permitAll()
            .requestMatchers("/api/runtime-config").permitAll()
        // Every request not matched above needs an authenticated principal, including build
        // requests that fail isExemptOrgRequest.
        auth.anyRequest().authenticated()
    }

    /**
     * State-changing requests must carry the token stored in the HTTP session, and the paths
     * listed below are accepted without one.
     */
    private fun configureCsrf(csrf: CsrfConfigurer<HttpSecurity>) {
        val requestHandler = CsrfTokenRequestAttributeHandler()
        // With the plain attribute handler, the token is exposed under the request attribute _csrf
        // and compared as its raw value, without the per-request masking that the default XOR
        // handler applies.
        requestHandler.setCsrfRequestAttributeName("_csrf")

        val csrfConfigurer = csrf
            .csrfTokenRepository(HttpSessionCsrfTokenRepository())
            .csrfTokenRequestHandler(requestHandler)

        // These exemptions cover the build-report, org consumption, license-status and
        // operation-consumer endpoints, plus the SAML login paths under /login/saml2.
        csrfConfigurer.ignoringRequestMatchers(
            "/api/github-build-report",
            "/api/build-report",
            "/api/builds/reports",
            "/api/orgs/**/consume",
            "/api/orgs/**/consume/bulk",
            "/api/orgs/**/licenses/status/**",
            "/api/orgs/**/operation/consumers",
            "/login/saml2/*"
        )
    }

    private fun configureHeaders(headers: HeadersConfigurer<HttpSecurity?>) {
        // The property must be set, because a missing value throws while the chain is being built
        // and stops startup.
        val appPublicBaseUrl = environment.getProperty("app.public-base-url")!!
        logger.info("Enabling secure headers for production")

        val contentTypeOptionsWriter = StaticHeadersWriter("X-Content-Type-Options", "nosniff")
        val xssProtectionWriter = StaticHeadersWriter("X-XSS-Protection", "1; mode=block")
        // The policy limits resources to the app's own origin, blocks plugins through object-src
        // 'none', and allows data: images, inline scripts, eval and inline styles.
        val contentSecurityPolicyWriter = StaticHeadersWriter(
            "Content-Security-Policy",
            "default-src 'self'; " +
                    "script-src 'self' 'unsafe-eval' 'unsafe-inline'; " +
                    "object-src 'none'; " +
                    "img-src 'self' data:; " +
                    "style-src 'self' 'unsafe-inline';"
        )

        if (!appPublicBaseUrl.startsWith("https://")) {
            headers.httpStrictTransportSecurity { hstsConfig ->
                configureHsts(hstsConfig)
            }
        }

        // Framing is limited to the same origin, and the three static writers add their headers to
        // each response that the chain handles.
        headers
            .frameOptions(::configureFrameOptions)
            .referrerPolicy(::configureReferrerPolicy)
            .addHeaderWriter(contentTypeOptionsWriter)
            .addHeaderWriter(xssProtectionWriter)
            .addHeaderWriter(contentSecurityPolicyWriter)
    }

    /**
     * SAME_ORIGIN sends the Referer header only on requests to the same origin.
     */
    private fun configureReferrerPolicy(referrerPolicy: HeadersConfigurer<HttpSecurity?>.ReferrerPolicyConfig) {
        referrerPolicy.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.SAME_ORIGIN)
    }

    private fun configureFrameOptions(frameOptions: HeadersConfigurer<HttpSecurity?>.FrameOptionsConfig) {
        frameOptions.sameOrigin()
    }

    private fun configureHsts(hstsConfig: HeadersConfigurer<HttpSecurity?>.HstsConfig) {
        // 31536000 seconds is 365 days, and includeSubDomains extends the rule to every subdomain
        // of the host.
        hstsConfig.includeSubDomains(true)
            .maxAgeInSeconds(31536000)
    }

    /**
     * Exposes the manager that Spring assembles from the configured authentication providers, so
     * other beans can inject it.
     */
    @Bean
    fun authenticationManager(authConfiguration: AuthenticationConfiguration): AuthenticationManager {
        return authConfiguration.authenticationManager
    }

    @Bean
    @Primary
    fun relyingPartyRegistrationRepository(): MutableRelyingPartyRegistrationRepository =
        DynamicRelyingPartyRegistrationRepository()

    companion object {
        /**
         * Configures the JSON-based authentication by setting custom handlers
         * for authentication success and failure events.
         *
         * Success Handler Behavior:
         * - Writes the authenticated user's details as JSON
         * - Ensures the response content type is `application/json`
         *
         * Failure Handler Behavior:
         * - Returns a JSON error response with status `401` upon authentication failure
         *
         * @param securityConfig The configuration whose object mapper writes the responses.
         * @param configurer The login filter configurer for JSON-based authentication.
         */
        private fun configureJsonAuthentication(securityConfig: SecurityConfig, configurer: LoginFilterConfigurer<HttpSecurity>) {
            // A failed attempt gets a 401 with an ErrorResponse body, and a successful one gets
            // the logged-in user's details, so the JSON filter never redirects.
            configurer.failureHandler { req: HttpServletRequest, resp: HttpServletResponse, exception: AuthenticationException ->
                handleAuthenticationFailure(securityConfig, req, resp, exception)
            }
            configurer.successHandler { req: HttpServletRequest, resp: HttpServletResponse, auth: Authentication ->
                writeAuthenticatedUser(
                    securityConfig,
                    req,
                    resp,
                    auth
                )
            }
        }

        private fun handleAuthenticationFailure(
            securityConfig: SecurityConfig,
            req: HttpServletRequest,
            resp: HttpServletResponse,
            exception: AuthenticationException
        ) {
            resp.status = 401  // Set 401 Unauthorized
            resp.contentType = "application/json"
            // The content type is set before getWriter, because the writer's character encoding is
            // fixed once it is obtained.
            val writer = resp.writer
            val errorResponse = ErrorResponse.fromAuthException(exception)
            writer.write(securityConfig.objectMapper.writeValueAsString(errorResponse))
        }

        private fun writeAuthenticatedUser(
            securityConfig: SecurityConfig,
            req: HttpServletRequest,
            resp: HttpServletResponse,
            auth: Authentication
        ) {
            // The cast throws ClassCastException if the principal is not an InsightsUserDetails,
            // so the user details service behind this login must produce that type.
            val userDetails = auth.principal as InsightsUserDetails
            resp.contentType = "application/json"
            // The whole principal object goes through the ObjectMapper, so every property that
            // Jackson sees on InsightsUserDetails appears in the response body.
            resp.writer.write(securityConfig.objectMapper.writeValueAsString(userDetails))
        }

        // Handles SAML login failures. Unlike the JSON failure path, it leaves the status and body
        // format to ErrorResponseWriter.
        private fun handleLoginFailure(
            securityConfig: SecurityConfig,
            req: HttpServletRequest,
            resp: HttpServletResponse,
            exception: AuthenticationException
        ) = securityConfig.errorResponseWriter.writeErrorResponse(resp, ErrorResponse.fromAuthException(exception))

        // Invokes the customizer on the configurer that with() passes in, which is how the JSON
        // handlers reach the login filter.
        private fun applyCustomizer(function: (LoginFilterConfigurer<HttpSecurity>) -> Unit, configurer: LoginFilterConfigurer<HttpSecurity>) = function(configurer)

        // Logout runs at /api/auth/logout, a path the authorization rules already leave public.
        // The first handler sends a Clear-Site-Data header for cookies and storage. The second
        // expires the cookie named by app.cookie-name, and a missing property throws while the
        // chain is built.
        private fun configureLogout(securityConfig: SecurityConfig, logout: LogoutConfigurer<HttpSecurity>) {
            logout
                .logoutUrl("/api/auth/logout")
                .addLogoutHandler(
                    HeaderWriterLogoutHandler(
                        ClearSiteDataHeaderWriter(
                            ClearSiteDataHeaderWriter.Directive.COOKIES,
                            ClearSiteDataHeaderWriter.Directive.STORAGE,
                        )
                    )
                )
                .addLogoutHandler(
                    CookieClearingLogoutHandler(securityConfig.environment.getProperty("app.cookie-name")!!)
                )
                .logoutSuccessHandler(::handleLogoutSuccess)
        }

        // Returns 200 with an empty JSON object instead of the default redirect, so API clients
        // get a plain success response.
        private fun handleLogoutSuccess(
            request: HttpServletRequest,
            response: HttpServletResponse,
            authentication: Authentication?
        ) {
            response.status = 200 // OK
            response.contentType = "application/json"
            response.writer.write("{}")
        }

        // Serves as the authentication entry point. It is reached when a protected path is
        // requested without authentication or when authentication fails there.
        private fun handleUnauthenticated(
            securityConfig: SecurityConfig,
            req: HttpServletRequest,
            resp: HttpServletResponse,
            exception: AuthenticationException
        ) {
            val errorResponse = ErrorResponse.fromAuthException(exception)
            securityConfig.errorResponseWriter.writeErrorResponse(resp, errorResponse)
        }

        private fun handleAccessDenied(
            securityConfig: SecurityConfig,
            req: HttpServletRequest,
            resp: HttpServletResponse,
            exception: AccessDeniedException
        ) {
            // CsrfException extends AccessDeniedException, so a missing or mismatched CSRF token
            // arrives here and gets its own error response instead of the generic access-denied
            // one.
            val errorResponse = if (exception is CsrfException) {
                ErrorResponse.fromMissingOrInvalidCsrfToken(exception)
            } else {
                ErrorResponse.fromAccessDeniedException(exception)
            }
            securityConfig.errorResponseWriter.writeErrorResponse(resp, errorResponse)
        }

        // Only the build reads, which check the demo org themselves, are open for it.
        private fun isExemptOrgRequest(request: HttpServletRequest): Boolean {
            // getParameter reads the query string and, for form posts, the body. A request without
            // orgId yields null and is not exempt.
            val orgId = request.getParameter("orgId")
            val path = request.servletPath
            // For example, GET /api/builds/abc with orgId equal to DEMO_ORG_ID passes. The same
            // path with POST, with another orgId, or as /api/buildsX fails and falls through to
            // the authenticated rule.
            return orgId != null && orgId == DEMO_ORG_ID && request.method == "GET" &&
                (path == "/api/builds" || path.startsWith("/api/builds/") || path == "/api/centralRepo/latestBuild")
        }

    }
}
