/*
 * Handles password reset requests, published as Spring application events carrying
 * PasswordResetEmailData. Each one becomes a one-off db-scheduler task instance that is due
 * immediately. The descriptor from PasswordResetEmailTasks decides what executes it, so the email
 * is sent by the scheduler rather than within the event call.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.Scheduler

import java.time.Instant
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

@Component
class PasswordResetListener(
    val schedulerProvider: ObjectProvider<Scheduler>
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    @EventListener
    fun onPasswordResetRequested(event: PasswordResetEmailData) {
        log.info("Received PasswordResetRequestedEvent for ${event.email}")

        // If no Scheduler bean can be provided, the block is skipped. The request is then only
        // logged and no reset email is queued.
        schedulerProvider.ifAvailable { scheduler ->
            schedulePasswordResetEmail(
                event, this@PasswordResetListener,
                scheduler
            )
        }
    }

    companion object {
        private fun schedulePasswordResetEmail(
            resetData: PasswordResetEmailData,
            listener: PasswordResetListener,
            scheduler: Scheduler
        ) {
            // Each event gets a fresh random instance id, so repeated requests for one address are
            // all scheduled separately. Instant.now() makes each one eligible on the next poll.
            val instance = passwordResetEmailDescriptor
                .instance(UUID.randomUUID().toString())
                .data(resetData)
                .scheduledTo(Instant.now())

            scheduler.schedule(instance)
            listener.log.info("Scheduled password reset email for ${resetData.email}")
        }
    }
}
