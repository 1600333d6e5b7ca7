/*
 * Registers a recurring db-scheduler task bean named password-reset-token-expiry-task. Each run
 * calls deleteExpiredTokens on PasswordResetTokenService. The instance and context arguments reach the
 * companion helper but are not read there.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules

import java.time.Duration

import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class PasswordTokenExpiryConfig(
    private val passwordResetTokenService: PasswordResetTokenService
) {
    @Bean
    fun expirePasswordTokens(): RecurringTask<Void> {
        // With fixedDelay, the one-hour gap is measured from when an execution finishes, so runs
        // never overlap and a slow one delays the next.
        return Tasks
            .recurring("password-reset-token-expiry-task", Schedules.fixedDelay(Duration.parse("PT1H")))
            .execute { instance, context -> runPasswordResetTokenExpiry(this, instance, context) }
    }

    companion object {
        private fun runPasswordResetTokenExpiry(config: PasswordTokenExpiryConfig, instance: TaskInstance<*>, context: ExecutionContext) {
            config.passwordResetTokenService.deleteExpiredTokens()
        }
    }

}
