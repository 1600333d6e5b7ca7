/*
 * Sends a license-change notification email in the background through a db-scheduler task.
 * `sendLicenseUpdateEmail` renders a text body from a Thymeleaf template, wraps it in a
 * `MailMessage` for a configured recipient and schedules a "send-email" task instance to run at
 * once. The `sendEmailTask` bean later runs that instance and passes the message to the
 * `MailSender`. Both sides share `taskDescriptor`, so the scheduled data and the registered task
 * agree on name and data type. Send failures are rethrown, so the failure handler can retry them.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.Scheduler
import com.github.kagkarlsson.scheduler.task.CompletionHandler
import com.github.kagkarlsson.scheduler.task.FailureHandler
import com.github.kagkarlsson.scheduler.task.TaskDescriptor
import com.github.kagkarlsson.scheduler.task.helper.CustomTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.MailMessage
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.core.env.Environment
import org.springframework.mail.MailSender
import org.springframework.stereotype.Service
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

@Service
@Qualifier("ralraro.emailService")
class LicenseUpdateEmailService (
    val schedulerProvider: ObjectProvider<Scheduler>,
    val mailSender: MailSender,
    val environment: Environment,
    @Qualifier("textTemplateEngine")
    private val templateEngine: TemplateEngine,
    @Value("\${mail.sender-address}") private val senderAddress: String
) {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * The task name and the `MailMessage` data type are what link instances scheduled in
     * `sendLicenseUpdateEmail` to the task built in `sendEmailTask`, so changing either affects
     * both.
     */
    val taskDescriptor: TaskDescriptor<MailMessage> = TaskDescriptor.of("send-email", MailMessage::class.java)

    // Up to 5 retries, backing off exponentially from one minute
    private val failureHandler: FailureHandler.MaxRetriesFailureHandler<MailMessage> = FailureHandler.MaxRetriesFailureHandler(
        5, FailureHandler.ExponentialBackoffFailureHandler(Duration.of(1, ChronoUnit.MINUTES))
    )

    /**
     * Exposed as a bean. Each run takes the `MailMessage` stored with its instance and sends it
     * once.
     */
    @Bean
    fun sendEmailTask(): CustomTask<MailMessage> = Tasks.custom(taskDescriptor)
        .onFailure(failureHandler)
        .execute { instance, executionContext ->
            val mailMessage: MailMessage = instance.data

            try {
                mailSender.send(mailMessage.toSimpleMailMessage())
                // `OnCompleteRemove` deletes the finished instance, so a mail that was sent is not
                // picked up again.
                return@execute CompletionHandler.OnCompleteRemove()
            } catch (exc: Throwable) {
                // Rethrowing after logging hands the failure to `failureHandler`, which
                // reschedules the instance until its five retries are used up.
                logger.error("Failed to send email $mailMessage", exc)
                throw exc
            }
        }

    fun sendLicenseUpdateEmail(
        original: OrgLicenseConfig,
        newConfig: UpdateLicenseConfigRequest,
        updatedBy: User
    ) {
        // The body is rendered before the recipient check, so a template error surfaces even when
        // no recipient is configured.
        val emailBody = renderEmailBody(original, newConfig, updatedBy)
        val recipientEmail = environment.getProperty("mail.license-change-notification-recipient")
            ?: throw IllegalStateException("Property mail.license-change-notification-recipient is not set. Cannot send license configuration update email.")
        // The message has a single recipient. The subject uses the organization name of the
        // original config.
        val mailMessage = MailMessage(
            senderAddress,
            listOf(recipientEmail),
            subject = "Ralraro License Updated for ${original.organization.name}",
            content = emailBody
        )
        // This is logged before the scheduler check, so it appears even when no scheduler bean
        // exists and nothing is scheduled.
        logger.info("Sending license configuration update email to $recipientEmail for organization ${original.organization.name}")
        // Only scheduled when a scheduler bean is present
        schedulerProvider.ifAvailable { scheduler ->
            scheduler.schedule(
                taskDescriptor.instance(UUID.randomUUID().toString())
                    .data(mailMessage)
                    .scheduledTo(Instant.now())
            )
            // This is logged only inside `ifAvailable`, so its absence shows that no scheduler was
            // present.
            logger.info("Scheduled license configuration update email to $recipientEmail")
        }
    }

    private fun renderEmailBody(
        original: OrgLicenseConfig,
        newConfig: UpdateLicenseConfigRequest,
        updatedBy: User
    ): String {
        // The template name comes from this property. If the property is unset, `getProperty`
        // returns null and that null is passed to `process`.
        val templateName = environment.getProperty("mail.notification.license-config-update.template")
        val context = Context().apply {
            setVariable("original", original)
            setVariable("newConfig", newConfig)
            // Only the updater's email is exposed to the template, not the whole `User`.
            setVariable("updatedBy", updatedBy.email)
        }
        return templateEngine.process(templateName, context)
    }

}
