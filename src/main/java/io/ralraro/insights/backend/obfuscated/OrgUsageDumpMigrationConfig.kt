/*
 * Registers a recurring db-scheduler task bean named org-usage-dump-migration-task. Each run moves
 * the usage dumps into org_usage through OrgUsageDumpMigrator (deleting bad dumps first) and then
 * rebuilds the per-protocol, daily and cumulative stats from org_usage.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules

import java.time.Duration

import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class OrgUsageDumpMigrationConfig(
    private val orgUsageDumpMigrator: OrgUsageDumpMigrator
) {
    @Bean
    fun migrateOrgUsageDumps(): RecurringTask<Void> {
        return Tasks
            .recurring("org-usage-dump-migration-task", Schedules.fixedDelay(Duration.parse("PT5M")))
            .execute { _, _ ->
                orgUsageDumpMigrator.migrateDumps()
                orgUsageDumpMigrator.upsertDailyStatsPerProtocol()
                orgUsageDumpMigrator.upsertDailyTotals()
                orgUsageDumpMigrator.upsertCumulativeTotals()
            }
    }
}
