/*
 * Checks that db-scheduler tasks run inside the started app, plus the routes that serve the
 * single-page app. Fixtures are made straight through the app's services and repositories. runNow
 * makes a recurring task due immediately and waits with Awaitility for a condition showing its
 * effect. mailTo waits until GreenMail has received a message for an address. The three
 * RecurringTask<Void> parameters share one type, so Spring tells them apart by parameter name.
 */
package io.ralraro.insights.backend

import com.github.kagkarlsson.scheduler.Scheduler
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.icegreen.greenmail.junit5.GreenMailExtension
import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.obfuscated.OrgInviteTokenRepository
import io.ralraro.insights.backend.obfuscated.OrgUsageDumpRepository
import io.ralraro.insights.backend.obfuscated.OrganizationInviteTokenService
import io.ralraro.insights.backend.obfuscated.OrganizationService
import io.ralraro.insights.backend.obfuscated.PasswordResetTokenRepository
import io.ralraro.insights.backend.obfuscated.PasswordResetTokenService
import io.ralraro.insights.backend.obfuscated.UserService
import org.awaitility.Awaitility.await
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpStatus
import org.springframework.jdbc.core.JdbcTemplate
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.util.UUID

/** The db-scheduler tasks run in the started program; / and the dashboard routes serve the SPA. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ScheduledTasksTest(
    @Autowired private val rest: TestRestTemplate,
    @Autowired private val scheduler: Scheduler,
    @Autowired private val jdbc: JdbcTemplate,
    @Autowired private val userService: UserService,
    @Autowired private val organizationService: OrganizationService,
    @Autowired private val resetTokenService: PasswordResetTokenService,
    @Autowired private val inviteTokenService: OrganizationInviteTokenService,
    @Autowired private val resetTokens: PasswordResetTokenRepository,
    @Autowired private val inviteTokens: OrgInviteTokenRepository,
    @Autowired private val dumps: OrgUsageDumpRepository,
    @Autowired private val expirePasswordTokens: RecurringTask<Void>,
    @Autowired private val expireOrgInviteTokens: RecurringTask<Void>,
    @Autowired private val migrateOrgUsageDumps: RecurringTask<Void>,
) {
    companion object {
        @JvmField
        @RegisterExtension
        val greenMail = GreenMailExtension(TestMail.setup)
    }

    /**
     * A unique address per call keeps users from colliding in the shared database.
     */
    private fun newUser(): User = userService.createUser("tasks-${UUID.randomUUID()}@example.com", "Passw0rd!")

    private fun newOrg(admin: User): String = organizationService.createOrganization("tasks-${UUID.randomUUID()}", admin.email).id

    /** Makes the recurring task due now and waits until the scheduler's run shows its effect. */
    private fun runNow(task: RecurringTask<Void>, done: () -> Boolean) {
        // A recurring task has one instance under the fixed RecurringTask.INSTANCE id.
        // Rescheduling it to now lets the scheduler pick it up on its next poll instead of waiting
        // for its normal schedule.
        scheduler.reschedule(task.instance(RecurringTask.INSTANCE), Instant.now())
        // The condition is polled until it is true; after 30 s the test fails.
        await().atMost(Duration.ofSeconds(30)).until(done)
    }

    /**
     * Returns the first message with that recipient. The !! holds because until returns only once
     * the value is non-null.
     */
    private fun mailTo(email: String) = await().atMost(Duration.ofSeconds(30)).until(
        { greenMail.receivedMessages.firstOrNull { it.allRecipients.any { r -> r.toString() == email } } }, { it != null })!!

    @Test
    fun `password reset token expiry task deletes expired tokens and keeps valid ones`() {
        val user = newUser()
        // This token expired a minute ago, while the valid one keeps the default expiry from its
        // constructor.
        val expired = resetTokens.save(PasswordResetToken(user = user, expiresAt = DateTime.now().minusMinutes(1)))
        val valid = resetTokens.save(PasswordResetToken(user = user))

        // The wait ends once the expired token is gone. The valid token must then still exist, so
        // the task removed only what it should.
        runNow(expirePasswordTokens) { !resetTokens.existsById(expired.token) }
        assertTrue(resetTokens.existsById(valid.token))
    }

    @Test
    fun `invite token expiry task deletes used tokens and keeps valid ones`() {
        val admin = newUser()
        val org = organizationService.getOrganization(newOrg(admin))
        // Here the token is removed for being marked used, not for its expiry.
        val used = inviteTokens.save(OrganizationInviteToken(user = newUser(), organization = org, invitedBy = admin, used = true))
        val valid = inviteTokens.save(OrganizationInviteToken(user = newUser(), organization = org, invitedBy = admin))

        runNow(expireOrgInviteTokens) { !inviteTokens.existsById(used.token) }
        assertTrue(inviteTokens.existsById(valid.token))
    }

    @Test
    fun `a new reset token is mailed by the scheduler and marked as sent`() {
        val user = newUser()
        // No mail is sent here directly; the message arrives through the scheduler, and the token
        // then gets its sent flag.
        val token = resetTokenService.createResetToken(user)

        val mail = mailTo(user.email)
        assertEquals("Ralraro Insights Password Reset", mail.subject)
        assertTrue((mail.content as String).contains("/dashboard/password-reset?token=${token.token}"))
        // emailSent can be written slightly after delivery, so it is awaited instead of checked
        // once.
        await().atMost(Duration.ofSeconds(10)).until { resetTokens.findById(token.token).get().emailSent }
    }

    @Test
    fun `a new invite token is mailed by the scheduler and marked as sent`() {
        val admin = newUser()
        val org = organizationService.getOrganization(newOrg(admin))
        val invited = newUser()
        val token = inviteTokenService.createInviteToken(invited, org, admin)

        val mail = mailTo(invited.email)
        assertEquals("Ralraro Insights Invitation", mail.subject)
        val text = mail.content as String
        // The invite text must carry the token link, the org name and the inviter's email.
        assertTrue(text.contains("/dashboard/invite?token=${token.token}") && text.contains(org.name) && text.contains(admin.email))
        await().atMost(Duration.ofSeconds(10)).until { inviteTokens.findById(token.token).get().emailSent }
    }

    @Test
    fun `usage dump migration fills the daily, per-protocol and cumulative stats`() {
        val orgId = newOrg(newUser())
        val ts = LocalDateTime.of(2024, 3, 5, 10, 0)
        // Two dumps fall on the same day with different protocols, and their labels differ only in
        // case.
        val saved = dumps.saveAll(listOf(
            OrgUsageDump(orgId = orgId, product = "p", metric = "tests", protocol = "http", ts = ts, count = 3, labels = listOf("Team-A")),
            OrgUsageDump(orgId = orgId, product = "p", metric = "tests", protocol = "kafka", ts = ts, count = 4, labels = listOf("team-a")),
        )).map { it.id }

        // The single cumulative row is the last effect awaited; the other tables are checked
        // afterwards.
        runNow(migrateOrgUsageDumps) {
            jdbc.queryForObject("SELECT COUNT(*) FROM org_usage_daily_cumulative_total WHERE org_id = ?", Int::class.java, orgId) == 1
        }
        // Migrated dumps are deleted.
        assertFalse(dumps.findAllById(saved).any())
        val perProtocol = jdbc.queryForList("SELECT protocol, count FROM org_usage_daily_stats WHERE org_id = ? AND usage_date = '2024-03-05'", orgId)
            .associate { it["protocol"] to (it["count"] as Number).toLong() }
        // Per-protocol rows keep each dump's count: 3 for http and 4 for kafka.
        assertEquals(mapOf("http" to 3L, "kafka" to 4L), perProtocol)
        assertEquals(7L, jdbc.queryForObject("SELECT total_count FROM org_usage_daily_counts WHERE org_id = ?", Long::class.java, orgId))
        // Daily total is 3 + 4 = 7. The cumulative total is also 7, because the new org has no
        // earlier days.
        assertEquals(7L, jdbc.queryForObject("SELECT cumulative_count FROM org_usage_daily_cumulative_total WHERE org_id = ?", Long::class.java, orgId))
        // "Team-A" and "team-a" collapse into one lowercase label.
        assertEquals(listOf("team-a"), jdbc.queryForList("SELECT label FROM unique_labels WHERE org_id = ?", String::class.java, orgId))
    }

    @Test
    fun `usage dump migration deletes dumps of an unknown org or of a licence the org does not hold`() {
        val orgId = newOrg(newUser())
        val ts = LocalDateTime.now()
        // One dump names an org that does not exist; the other names the real org with a licence
        // it does not hold.
        val bad = dumps.saveAll(listOf(
            OrgUsageDump(orgId = UUID.randomUUID().toString(), product = "p", metric = "tests", ts = ts),
            OrgUsageDump(orgId = orgId, product = "p", metric = "tests", ts = ts, licenseId = UUID.randomUUID()),
        )).map { it.id }

        // Both dumps are deleted, and nothing reaches org_usage for the real org.
        runNow(migrateOrgUsageDumps) { !dumps.findAllById(bad).any() }
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM org_usage WHERE org_id = ?", Int::class.java, orgId))
    }

    @Test
    fun `root and dashboard routes serve the single-page app`() {
        // Both the root and a deep dashboard path must return the page holding the app's root div.
        for (path in listOf("/", "/dashboard/builds/42")) {
            val response = rest.getForEntity(path, String::class.java)
            assertEquals(HttpStatus.OK, response.statusCode, path)
            assertTrue(response.body!!.contains("<div id=\"root\">"), path)
        }
    }
}
