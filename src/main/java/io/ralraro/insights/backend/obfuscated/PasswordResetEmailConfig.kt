/*
 * Defines the scheduled task that sends password-reset emails. Each run renders a template with a
 * reset link built from the public base URL and the token, plus a formatted validity. It mails the
 * result from the configured sender, then marks the reset token as emailed, keyed by the token
 * itself. Errors are logged and rethrown so the failure handler retries; success removes the
 * execution.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.CompletionHandler
import com.github.kagkarlsson.scheduler.task.FailureHandler
import com.github.kagkarlsson.scheduler.task.helper.CustomTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSender
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import java.time.Duration
import java.time.temporal.ChronoUnit

@Configuration
class PasswordResetEmailConfig(
    private val mailSender: JavaMailSender,
    private val passwordResetTokenService: PasswordResetTokenService,
    environment: Environment,
    @Qualifier("textTemplateEngine") private val templateEngine: TemplateEngine,
    @Value("\${mail.sender-address}") private val senderAddress: String,
    @Value("\${mail.notification.password-reset.template}") private val templateName: String,
) {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Startup fails if the property is missing.
     */
    private val publicBaseUrl = environment.getProperty("app.public-base-url")!!

    /**
     * Caps retries at 5, with an exponential backoff that starts at one minute.
     */
    private val retryHandler = FailureHandler.MaxRetriesFailureHandler<PasswordResetEmailData>(5, FailureHandler.ExponentialBackoffFailureHandler(Duration.of(1L, ChronoUnit.MINUTES)))

    private fun renderTemplate(data: PasswordResetEmailData): String {
        // A base B and token T give B/dashboard/password-reset?token=T.
        val resetLink = buildString {
            append(publicBaseUrl)
            append("/dashboard/password-reset")
            append("?token=")
            append(data.token)
        }

        val duration = ValidityFormatter.formatDuration(data.validityDuration)

        val context = Context().apply {
            setVariable("resetLink", resetLink)
            setVariable("validityDuration", duration)
        }

        return templateEngine.process(templateName, context)
    }

    @Bean
    fun passwordResetEmailTask(): CustomTask<PasswordResetEmailData> = Tasks
        .custom(passwordResetEmailDescriptor)
        .onFailure(retryHandler)
        .execute { task, _ ->
            val data = task.data

            logger.info("Attempting to send password reset email to ${data.email}")

            try {
                val message = renderTemplate(data)

                mailSender.send(SimpleMailMessage().apply {
                    setFrom(senderAddress)
                    setTo(data.email)
                    setSubject("Ralraro Insights Password Reset")
                    setText(message)
                })

                // Runs only after the send succeeds. A failure here still rethrows and retries the
                // send.
                passwordResetTokenService.markEmailSent(data.token)
                logger.info("Successfully sent password reset email to ${data.email}")
            } catch (e: Throwable) {
                logger.error("Failed to send password reset email to ${data.email}: ${e.message}", e)
                // The rethrow leads retryHandler to reschedule the run, up to its cap.
                throw e
            }

            // A successful run deletes its execution, so the reset email is not sent again.
            return@execute CompletionHandler.OnCompleteRemove<PasswordResetEmailData>()
        }
}
