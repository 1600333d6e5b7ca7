/*
 * Configures Spring MVC for the dashboard. It registers two argument resolvers so handler methods
 * can receive org data objects as parameters, and serves static dashboard files from the
 * classpath. Browser routes without a file extension are forwarded to the single-page app's
 * index.html so client-side routing can take over.
 */
package io.ralraro.insights.backend.obfuscated

import org.apache.tomcat.util.buf.EncodedSolidusHandling
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory
import org.springframework.boot.web.server.WebServerFactoryCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.web.firewall.HttpFirewall
import org.springframework.security.web.firewall.StrictHttpFirewall
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.util.UrlPathHelper

@Configuration
@Qualifier("ralraro.WebConfig")
class WebConfig (
    private val orgDataRequestResolver: OrgDataRequestResolver,
    private val latestOrgDataRequestResolver: LatestOrgDataRequestResolver,
) : WebMvcConfigurer{

    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Spring consults custom resolvers in list order and uses the first that supports a
        // parameter, so orgDataRequestResolver is asked before latestOrgDataRequestResolver.
        resolvers.add(orgDataRequestResolver)
        resolvers.add(latestOrgDataRequestResolver)
    }

    // Spec ids are URLs: /api/builds/{serviceId}/specs/{specId}/mockUsage takes one as a single
    // path segment with its slashes encoded (%2F), which Tomcat, the firewall and the path match
    // keep as one segment and the path variable then decodes.
    override fun configurePathMatch(configurer: PathMatchConfigurer) {
        configurer.setUrlPathHelper(UrlPathHelper().apply { setUrlDecode(false) })
    }

    @Bean
    fun encodedSlashFirewall(): HttpFirewall = StrictHttpFirewall().apply {
        setAllowUrlEncodedSlash(true)
        setAllowUrlEncodedDoubleSlash(true)
        setAllowUrlEncodedPercent(true)
    }

    @Bean
    fun encodedSlashConnector() = WebServerFactoryCustomizer<TomcatServletWebServerFactory> { factory ->
        factory.addConnectorCustomizers(TomcatConnectorCustomizer { it.encodedSolidusHandling = EncodedSolidusHandling.PASS_THROUGH.value })
    }

    override fun addResourceHandlers(registry: ResourceHandlerRegistry) {
        // Serve all resources from dashboard folder
        registry.addResourceHandler("/dashboard/**")
            .addResourceLocations("classpath:/public/dashboard/")
            .setCachePeriod(3600)
            .resourceChain(true)
    }

    @Controller
    class DashboardController {
        /**
         * Only segments without a dot are forwarded: "/dashboard/builds/42" matches the nested
         * pattern, while "/dashboard/app.js" does not and is served as a file.
         */
        @RequestMapping(value = [
            // Main SPA entry points
            "/dashboard",
            "/dashboard/",

            // SPA routes with explicit paths (no dots)
            "/dashboard/{path:[^\\.]*}",

            // Nested SPA routes (supports multi-level paths)
            "/dashboard/**/{path:[^\\.]*}",

            "!/dashboard/login-sso"
        ])
        fun index(): String {
            return "forward:/dashboard/index.html"
        }
    }
}
