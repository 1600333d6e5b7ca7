/*
 * Registers a recurring db-scheduler task bean named org-invite-token-expiry-task. Each execution
 * calls deleteExpiredTokens on OrganizationInviteTokenService. The task instance and execution context are
 * passed through the companion helper, but the helper does not read them.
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
class OrgInviteTokenExpiryConfig(
    private val orgInviteTokenService: OrganizationInviteTokenService
) {
    @Bean
    fun expireOrgInviteTokens(): RecurringTask<Void> {
        // fixedDelay counts the one-hour PT1H gap from the end of each execution, so a slow run
        // pushes the next one back instead of overlapping it.
        return Tasks
            .recurring("org-invite-token-expiry-task", Schedules.fixedDelay(Duration.parse("PT1H")))
            .execute { instance, context -> runOrgInviteTokenExpiry(this, instance, context) }
    }

    companion object {
        private fun runOrgInviteTokenExpiry(config: OrgInviteTokenExpiryConfig, instance: TaskInstance<*>, context: ExecutionContext) {
            config.orgInviteTokenService.deleteExpiredTokens()
        }
    }

}
