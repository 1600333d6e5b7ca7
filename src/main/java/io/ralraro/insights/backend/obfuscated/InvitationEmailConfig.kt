/*
 * Defines the scheduled task that sends invitation emails. Each run renders a plain-text template
 * with the organization name, an invite link built from the public base URL and the token, the
 * inviter and a formatted validity. It mails the result from the configured sender, then marks the
 * invite token as emailed. A thrown error is logged and rethrown so the failure handler
 * reschedules the run; success removes the execution.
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
class InvitationEmailConfig(
    private val mailSender: JavaMailSender,
    private val inviteTokenService: OrganizationInviteTokenService,
    private val environment: Environment,
    @Qualifier("textTemplateEngine") private val templateEngine: TemplateEngine,
    @Value("\${mail.sender-address}") private val senderAddress: String,
    @Value("\${mail.notification.invite-users.template}") private val templateName: String,
) {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Startup fails if the property is missing.
     */
    private val publicBaseUrl = environment.getProperty("app.public-base-url")!!

    /**
     * Caps retries at 5. Each retry is delayed by an exponential backoff that starts at one
     * minute.
     */
    private val retryHandler = FailureHandler.MaxRetriesFailureHandler<InvitationEmailData>(5, FailureHandler.ExponentialBackoffFailureHandler(Duration.of(1L, ChronoUnit.MINUTES)))

    private fun renderTemplate(data: InvitationEmailData): String {
        // A base B and token T give B/dashboard/invite?token=T. A trailing slash on B would double
        // the slash.
        val invitationLink = buildString {
            append(publicBaseUrl)
            append("/dashboard/invite")
            append("?token=")
            append(data.token)
        }

        val duration = ValidityFormatter.formatDuration(data.validityDuration)

        val context = Context().apply {
            setVariable("organizationName", data.organizationName)
            setVariable("invitationLink", invitationLink)
            setVariable("invitedBy", data.invitedBy)
            setVariable("validityDuration", duration)
        }

        return templateEngine.process(templateName, context)
    }

    @Bean
    fun invitationEmailTask(): CustomTask<InvitationEmailData> = Tasks
        .custom(invitationEmailDescriptor)
        .onFailure(retryHandler)
        .execute { task, _ ->
            val data = task.data

            logger.info("Attempting to send invitation email to ${data.email}")

            // Rendering sits inside the try, so template errors are logged and retried like mail
            // errors.
            try {
                val message = renderTemplate(data)

                mailSender.send(SimpleMailMessage().apply {
                    setFrom(senderAddress)
                    setTo(data.email)
                    setSubject("Ralraro Insights Invitation")
                    setText(message)
                })

                // Runs only after the send succeeds. If marking throws, the rethrow retries the
                // whole task, including sending again.
                inviteTokenService.markEmailSent(data.tokenId)
                logger.info("Successfully sent invitation email to ${data.email}")
            } catch (e: Throwable) {
                logger.error("Failed to send invitation email to ${data.email}: ${e.message}", e)
                // Rethrowing hands the failure to retryHandler instead of completing the
                // execution.
                throw e
            }

            // Deletes the execution after a successful send, so each scheduled invitation runs
            // once.
            return@execute CompletionHandler.OnCompleteRemove<InvitationEmailData>()
        }
}
