/*
 * Provides the plain-text Thymeleaf engine that the mail senders inject as textTemplateEngine.
 * Templates are read from classpath:/templates/<name>.txt.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.thymeleaf.TemplateEngine
import org.thymeleaf.spring6.SpringTemplateEngine
import org.thymeleaf.templatemode.TemplateMode
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver

@Configuration
class MailTemplateConfig {
    @Bean("textTemplateEngine")
    fun textTemplateEngine(): TemplateEngine = SpringTemplateEngine().apply {
        setTemplateResolver(ClassLoaderTemplateResolver().apply {
            prefix = "templates/"
            suffix = ".txt"
            templateMode = TemplateMode.TEXT
            characterEncoding = "UTF-8"
            isCacheable = false
        })
    }
}
