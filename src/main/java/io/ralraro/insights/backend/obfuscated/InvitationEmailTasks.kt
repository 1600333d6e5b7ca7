/*
 * Names the one-time invitation email task and types its data.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.TaskDescriptor

val invitationEmailDescriptor: TaskDescriptor<InvitationEmailData> = TaskDescriptor.of("send-invitation-email", InvitationEmailData::class.java)
