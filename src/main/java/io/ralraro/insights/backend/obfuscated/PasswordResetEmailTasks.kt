/*
 * Names the one-time password-reset email task and types its data.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.TaskDescriptor

val passwordResetEmailDescriptor: TaskDescriptor<PasswordResetEmailData> = TaskDescriptor.of("send-password-reset-email", PasswordResetEmailData::class.java)
