/*
 * Turns an invitation email request, published as a Spring application event carrying
 * InvitationEmailData, into a one-off db-scheduler task instance that is due at once. The listener
 * only builds and queues the instance. The task descriptor from InvitationEmailTasks decides what
 * later runs it, so sending happens in a scheduler execution rather than inside this listener.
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
class InvitationEmailListener(
    val schedulerProvider: ObjectProvider<Scheduler>
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    @EventListener
    fun onInvitationEmailRequested(event: InvitationEmailData) {
        log.info("Received PasswordResetInvitationRequestedEvent for ${event.email}")

        // ifAvailable runs the block only when a Scheduler bean exists. Without one, the event is
        // logged and no email is queued.
        schedulerProvider.ifAvailable { scheduler ->
            scheduleInvitationEmail(
                event,
                this@InvitationEmailListener,
                scheduler
            )
        }
    }

    companion object {
        private fun scheduleInvitationEmail(
            event: InvitationEmailData,
            listener: InvitationEmailListener,
            scheduler: Scheduler
        ) {
            // A random UUID gives every event its own instance id, so two requests for the same
            // address become two separate executions rather than one replacing the other.
            val instance = invitationEmailDescriptor
                .instance(UUID.randomUUID().toString())
                .data(event)
                .scheduledTo(Instant.now())

            scheduler.schedule(instance)
            listener.log.info("Scheduled invitation email for ${event.email}")
        }
    }
}
