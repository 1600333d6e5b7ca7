/*
 * Sets up how the web session is stored and how its cookie is written. The conversion service
 * turns session attribute values into JSON bytes and back, using a copy of the application
 * ObjectMapper extended for Spring Security and SAML types. The cookie serializer takes its Secure
 * flag, SameSite value and domain from the public base URL. An authentication-success listener
 * stores the Authentication on the current request, so the SameSite supplier can answer STRICT
 * once the user is authenticated.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import jakarta.servlet.http.Cookie
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.BeanClassLoaderAware
import org.springframework.boot.web.server.Cookie.SameSite
import org.springframework.boot.web.servlet.server.CookieSameSiteSupplier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.event.EventListener
import org.springframework.core.convert.support.GenericConversionService
import org.springframework.core.env.Environment
import org.springframework.security.authentication.event.AuthenticationSuccessEvent
import org.springframework.security.core.Authentication
import org.springframework.security.jackson2.SecurityJackson2Modules
import org.springframework.security.saml2.jackson2.Saml2Jackson2Module
import org.springframework.session.web.http.DefaultCookieSerializer
import org.springframework.session.web.http.CookieSerializer
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder
import java.net.URL

@Configuration
class SessionConfig(val environment: Environment) : BeanClassLoaderAware {
    /**
     * Logs the runtime type, then writes the value as JSON bytes. Any Jackson failure is logged
     * and rethrown, so the conversion fails instead of storing partial data.
     */
    private fun Any.serialize(mapper: ObjectMapper): ByteArray {
        try {
            logger.info("Serializing session data for type: {}", this.javaClass.name)
            return mapper.writeValueAsBytes(this)
        } catch (e: Exception) {
            logger.error("Unable to serialize value to string: {}", this.toString(), e)
            throw e
        }
    }

    private fun ByteArray.deserialize(mapper: ObjectMapper): Any? {
        try {
            // The target type is Any, so the concrete class must come from the type information
            // that the registered security modules write into the JSON.
            return mapper.readValue(this, Any::class.java)
        } catch (e: Exception) {
            logger.error("Unable to deserialize session data: {}", this.toString(), e)
            throw e
        }
    }

    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * The `!!` and the URL constructor both make startup fail if the property is missing or
     * malformed.
     */
    val publicBaseUrl = URL(environment.getProperty("app.public-base-url")!!)
    val cookieName = environment.getProperty("app.cookie-name")!!
    /**
     * Used as the request attribute key, which the login listener and the SameSite supplier must
     * share.
     */
    val authenticationClassName = Authentication::class.java.name
    /**
     * Filled by setBeanClassLoader during bean initialization. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var beanClassLoader: ClassLoader

    /**
     * Spring Session looks up this bean name to convert session attribute values.
     */
    @Bean("springSessionConversionService")
    fun springSessionConversionService(objectMapper: ObjectMapper): GenericConversionService {
        // Copied so the extra modules and mixin do not change the shared mapper that other beans
        // inject.
        val mapper = objectMapper.copy().apply {
            registerModules(SecurityJackson2Modules.getModules(beanClassLoader))
            registerModules(Saml2Jackson2Module())
            addMixIn(InsightsUserDetails::class.java, UserDetailsMixin::class.java)
            // Registering the subtype lets polymorphic type ids resolve to InsightsUserDetails
            // when it is read back.
            registerSubtypes(InsightsUserDetails::class.java)
        }

        return GenericConversionService().apply {
            addConverter(Any::class.java, ByteArray::class.java) { value -> value.serialize(mapper) }
            addConverter(ByteArray::class.java, Any::class.java) { value -> value.deserialize(mapper) }
        }
    }

    override fun setBeanClassLoader(classLoader: ClassLoader) {
        beanClassLoader = classLoader
    }

    @Bean
    fun cookieSerializer(): CookieSerializer {
        // For example, protocol "https" gives a Secure cookie with SameSite None. Protocol "http"
        // gives a non-Secure cookie with Lax, because browsers reject None without Secure.
        val isHttps = publicBaseUrl.protocol == "https"

        return DefaultCookieSerializer().apply {
            setCookieName(cookieName)
            setUseSecureCookie(isHttps)
            setSameSite(if (isHttps) "None" else "Lax")
            setUseHttpOnlyCookie(true)
            setCookiePath("/")
            setDomainName(publicBaseUrl.host)
        }
    }

    // Keeps the authentication in the request so the session cookie's SameSite can depend on it
    @EventListener
    @Suppress("UNUSED")
    fun onAuthenticationSuccess(event: AuthenticationSuccessEvent) {
        // Throws if no request is bound to the thread. The attribute lives only for this request.
        val currentRequest = RequestContextHolder.currentRequestAttributes()
        currentRequest.setAttribute(authenticationClassName, event.authentication, RequestAttributes.SCOPE_REQUEST)
    }

    @Bean
    fun authenticationBased(): CookieSameSiteSupplier {
        // A missing attribute or an unauthenticated Authentication both give NONE. Only an
        // authenticated one gives STRICT.
        fun Cookie.resolveSameSite(): SameSite {
            val currentRequest = RequestContextHolder.currentRequestAttributes()
            val authentication = currentRequest.getAttribute(authenticationClassName, RequestAttributes.SCOPE_REQUEST) as Authentication?
            return when {
                authentication?.isAuthenticated == true -> SameSite.STRICT
                else -> SameSite.NONE
            }
        }

        // whenHasName limits this supplier to the session cookie. Other cookies keep their own
        // SameSite.
        return CookieSameSiteSupplier {
            it.resolveSameSite()
        }.whenHasName(cookieName)
    }
}
