/*
 * Drives the running app over HTTP to check how build reports are ingested, validated, licensed
 * and rate-limited. Each test first builds its own org with newOrg, which registers a user, logs
 * in, creates the org, logs in again and issues a service-account licence. sessionPost carries the
 * session cookie and CSRF token through those onboarding calls. Reports are then loaded by report
 * and sent by post with only a `License` Authorization header, and the stored rows are read back
 * with JdbcTemplate SQL. Every query filters on the new org's id, so tests sharing the database do
 * not see each other's rows.
 */
package io.ralraro.insights.backend

import com.icegreen.greenmail.junit5.GreenMailExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.jdbc.core.JdbcTemplate
import java.util.UUID

/**
 * Build reports posted by CI with a service-account licence that the app issued to a new org's admin.
 * The report JSONs under src/test/resources/reports name the org as ORG_ID.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BuildReportIngestionTest(@Autowired private val rest: TestRestTemplate, @Autowired private val jdbc: JdbcTemplate) {

    companion object {
        @JvmField
        @RegisterExtension
        val mail = GreenMailExtension(TestMail.setup)
    }

    /**
     * licenseId is sent as the `License` header on report posts. session is the
     * `INSIGHTS_SESSION=...` name=value pair, used only for the dashboard read.
     */
    private class Org(val id: String, val licenseId: String, val session: String)

    @Test
    fun `plain reports store the central repo, the provided and consumed specs and their operations`() {
        /**
         * The central repo report goes in first, then a provider and a consumer, across both
         * ingestion endpoints. The consumer post checks the literal body "ok" rather than only the
         * status.
         */
        val org = newOrg()
        assertEquals(HttpStatus.OK, post("/api/build-report", report("central-repo", org.id), org.licenseId).statusCode)
        assertEquals(HttpStatus.OK, post("/api/github-build-report", report("provider", org.id), org.licenseId).statusCode)
        assertEquals("ok", post("/api/build-report", report("consumer", org.id), org.licenseId).body)

        /**
         * Joining through central_repo_build keeps only repos that have a build row. Ordering by
         * operation_key makes the expected list deterministic.
         */
        val centralOps = jdbc.queryForList(
            """SELECT s.spec_id, o.operation_key FROM central_repo r JOIN central_repo_specification s ON s.central_repo_id = r.id
               JOIN central_repo_specification_operation o ON o.central_repo_specification_id = s.id
               JOIN central_repo_build b ON b.id = r.central_repo_build_id WHERE r.org_id = ? ORDER BY o.operation_key""", org.id)
        /**
         * "GET ..." sorts before "POST ..." alphabetically, so the GET operation comes first in
         * the expected list.
         */
        assertEquals(listOf("GET /orders/{id} 200", "POST /orders application/json 201"), centralOps.map { it["operation_key"] })
        assertEquals("https://github.com/acme/specs/orders.yaml", centralOps[0]["spec_id"])

        val serviceOps = jdbc.queryForList(
            """SELECT sv.repo_id, sp.spec_id, sp.mode, o.operation_key, o.coverage_status, o.count FROM service sv
               JOIN service_build b ON b.id = sv.service_build_id JOIN service_specification sp ON sp.service_id = sv.id
               JOIN service_specification_operation o ON o.service_specification_id = sp.id WHERE sv.org_id = ? ORDER BY sv.repo_id""", org.id)
        /**
         * ORDER BY repo_id puts orders-service before shop-frontend, so the mode list lines up as
         * provide then consume.
         */
        assertEquals(listOf("orders-service", "shop-frontend"), serviceOps.map { it["repo_id"] })
        assertEquals(listOf("provide", "consume"), serviceOps.map { it["mode"] })
        /**
         * The provided and the consumed spec must both resolve to the same spec id the central
         * repo stored, and each must carry the covered GET operation.
         */
        assertTrue(serviceOps.all { it["spec_id"] == centralOps[0]["spec_id"] && it["operation_key"] == "GET /orders/{id} 200" && it["coverage_status"] == "covered" })
        val testData = jdbc.queryForMap(
            "SELECT t.test_data_json, t.license_id FROM build_test_data t JOIN service sv ON sv.id = t.service_id WHERE sv.org_id = ?", org.id)
        /**
         * The test data JSON is compared as exact text, so the stored value must not be
         * reformatted. license_id is compared through toString because the column need not come
         * back as a String.
         */
        assertEquals("""{"tests":1}""", testData["test_data_json"])
        assertEquals(org.licenseId, testData["license_id"].toString())
    }

    @Test
    fun `a filesystem spec resolves against the config's folder, or the repository root for a root-level config`() {
        val org = newOrg()
        // The same provider report is posted twice, first with a root-level config path and then
        // with one under web/. The replace calls only match the resource file's exact spacing; if
        // they miss, the report is posted unchanged and the spec-id assertion fails.
        for (configPath in listOf("ralraro.yaml", "web/ralraro.yaml")) {
            val body = report("provider", org.id).replace(""""ralraroConfigPath": "ralraro.yaml"""", """"ralraroConfigPath": "$configPath"""")
                .replace(""""type": "git"""", """"type": "filesystem"""").replace("orders.yaml", "api/orders.yaml")
            assertEquals(HttpStatus.OK, post("/api/build-report", body, org.licenseId).statusCode)
        }
        // With ralraro.yaml the spec resolves from the repository root to
        // orders-service:api/orders.yaml. With web/ralraro.yaml it resolves from web/ to
        // orders-service:web/api/orders.yaml. ORDER BY sorts "api" before "web".
        assertEquals(listOf("orders-service:api/orders.yaml", "orders-service:web/api/orders.yaml"), jdbc.queryForList(
            "SELECT sp.spec_id FROM service sv JOIN service_specification sp ON sp.service_id = sv.id WHERE sv.org_id = ? ORDER BY sp.spec_id",
            String::class.java, org.id))
    }

    @Test
    fun `a CTRF report is stored with its licence, publisher and the whole CTRF coverage`() {
        val org = newOrg()
        // /api/builds/reports is the CTRF endpoint; it uses the same licence header as the plain
        // endpoints.
        assertEquals(HttpStatus.OK, post("/api/builds/reports", report("ctrf-provider", org.id), org.licenseId).statusCode)

        val build = jdbc.queryForMap(
            """SELECT b.api_coverage_report_data, b.license_id, b.published_by, sp.mode, sp.spec_id FROM service_build b
               JOIN service sv ON sv.service_build_id = b.id JOIN service_specification sp ON sp.service_id = sv.id WHERE b.org_id = ?""", org.id)
        assertEquals(org.licenseId, build["license_id"].toString())
        // published_by is stored as JSON text, so the comparison is against the exact serialized
        // string.
        assertEquals("""{"name":"ci-bot"}""", build["published_by"])
        assertEquals("provide", build["mode"])
        val coverage = build["api_coverage_report_data"] as String
        // The stored coverage is passed as the failure message, so a mismatch shows the whole
        // stored JSON.
        assertTrue(coverage.contains(""""reportFormat":"CTRF"""") && coverage.contains(""""tool":{"name":"ralraro"}"""), coverage)
    }

    @Test
    fun `daily build counts come from the stored builds`() {
        val org = newOrg()
        // Responses are ignored here; the daily counts below show whether the posts were stored.
        // One central repo report and two service reports are sent.
        listOf("central-repo", "provider", "consumer").forEach { post("/api/build-report", report(it, org.id), org.licenseId) }

        // The dashboard endpoint is authorised by the session cookie, not by the licence. Start
        // and end are the same day, the one the report files are dated.
        val response = rest.exchange("/api/orgs/${org.id}/builds/daily?startDate=2026-01-05&endDate=2026-01-05", HttpMethod.GET,
            HttpEntity<Any>(HttpHeaders().apply { set(HttpHeaders.COOKIE, org.session) }), Map::class.java)
        assertEquals(HttpStatus.OK, response.statusCode)
        // Counts come back per day: 1 central repo build, and 2 service builds from the provider
        // and consumer reports.
        assertEquals(listOf(mapOf("date" to "2026-01-05", "count" to 1)), response.body!!["centralRepoBuilds"])
        assertEquals(listOf(mapOf("date" to "2026-01-05", "count" to 2)), response.body!!["serviceBuilds"])
    }

    @Test
    fun `the validator refuses reports without a section or with incomplete specs and nothing is stored`() {
        val org = newOrg()
        // bare deliberately lacks its closing brace, so each case appends its own section and then
        // the "}".
        val bare = """{"orgId":"${org.id}","repoId":"r","repo":"r","repoUrl":"https://x/r","branchName":"main""""
        // With no coverage, stub-usage or other section set, the validator rejects the report.
        val none = post("/api/build-report", "$bare}", org.licenseId)
        assertEquals(HttpStatus.BAD_REQUEST, none.statusCode)
        assertTrue(none.body!!.contains("Build report should contain at least one of these 3 properties set"))

        // A git coverage entry with only type and specification is missing repository and branch,
        // and the message names both.
        val incomplete = post("/api/build-report", """$bare,"ralraroCoverage":[{"type":"git","specification":"a.yaml"}]}""", org.licenseId)
        assertEquals(HttpStatus.BAD_REQUEST, incomplete.statusCode)
        assertTrue(incomplete.body!!.contains("The contract test coverage report for specification 'a.yaml' has the following fields missing or null: repository, branch"))

        // The CTRF form nests execution details under results.summary.extra. Its message calls
        // this a "usage coverage" report.
        val ctrf = post("/api/builds/reports",
            """$bare,"ralraroStubUsage":{"results":{"summary":{"extra":{"executionDetails":[{"type":"git","specification":"b.yaml"}]}}}}}""", org.licenseId)
        assertEquals(HttpStatus.BAD_REQUEST, ctrf.statusCode)
        assertTrue(ctrf.body!!.contains("The usage coverage report for specification 'b.yaml' has the following fields missing or null: repository, branch"))
        // All three refusals must leave no service_build row for the org.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM service_build WHERE org_id = ?", Int::class.java, org.id))
    }

    @Test
    fun `a report without a valid licence of its org is refused`() {
        val org = newOrg()
        val other = newOrg()
        val body = report("provider", org.id)
        // A null licence sends no Authorization header at all, and a random UUID matches no
        // licence; both get 403.
        assertEquals(HttpStatus.FORBIDDEN, post("/api/build-report", body, null).statusCode)
        assertEquals(HttpStatus.FORBIDDEN, post("/api/build-report", body, UUID.randomUUID().toString()).statusCode)
        // A real licence issued to another org is still refused for a report naming this org.
        assertEquals(HttpStatus.FORBIDDEN, post("/api/builds/reports", report("ctrf-provider", org.id), other.licenseId).statusCode)
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM service_build WHERE org_id = ?", Int::class.java, org.id))
    }

    @Test
    fun `builds past the org's CI daily run limit are refused with 402`() {
        val org = newOrg()
        // The limit is read from the licence config created with the org, so the test follows
        // whatever default the app assigns.
        val limit = jdbc.queryForObject("SELECT ci_daily_run_limit FROM org_license_config WHERE organization_id = ?", Int::class.java, org.id)!!
        // The regex removes the createdAt field and its trailing comma, leaving valid JSON without
        // the file's fixed past timestamp. The test relies on such builds counting toward today's
        // limit.
        val now = report("consumer", org.id).replace(Regex(""""createdAt": "[^"]*","""), "")
        // With a limit of 10, for example, ten posts succeed and the eleventh gets 402 with the
        // limit in the message.
        repeat(limit) { assertEquals(HttpStatus.OK, post("/api/build-report", now, org.licenseId).statusCode) }
        val refused = post("/api/build-report", now, org.licenseId)
        assertEquals(HttpStatus.PAYMENT_REQUIRED, refused.statusCode)
        assertTrue(refused.body!!.contains("reached its CI daily run limit of $limit builds"))
    }

    /**
     * The !! fails fast when the resource is missing. Every ORG_ID occurrence in the file is
     * replaced.
     */
    private fun report(name: String, orgId: String): String =
        javaClass.getResource("/reports/$name.json")!!.readText().replace("ORG_ID", orgId)

    /**
     * TestRestTemplate returns 4xx responses instead of throwing, which lets the tests assert
     * refusals. Reading the body as String lets them search error messages.
     */
    private fun post(path: String, body: String, licenseId: String?): ResponseEntity<String> {
        val headers = HttpHeaders().apply {
            contentType = MediaType.APPLICATION_JSON
            licenseId?.let { set(HttpHeaders.AUTHORIZATION, "License $it") }
        }
        return rest.exchange(path, HttpMethod.POST, HttpEntity(body, headers), String::class.java)
    }

    /** Registers a user, makes them admin of a new org (which gets its licence config) and issues a service-account licence. */
    private fun newOrg(): Org {
        val email = "ingest-${UUID.randomUUID()}@example.com"
        val credentials = """{"email":"$email","password":"secret-pw-1"}"""
        // Registration may already start a session; each later call passes the cookie from the
        // previous one.
        var session = sessionPost("/api/auth/register", credentials, null).second
        session = sessionPost("/api/auth/login", credentials, session).second
        val (org, _) = sessionPost("/api/organizations", """{"name":"ingest-${UUID.randomUUID()}","userEmail":"$email"}""", session)
        // The first "id" field in the create response is taken as the org id.
        val orgId = Regex(""""id":"([^"]+)"""").find(org.body!!)!!.groupValues[1]
        // Logging in again makes the session reflect the admin role gained by creating the org;
        // the licence call needs that role.
        session = sessionPost("/api/auth/login", credentials, session).second
        val (license, _) = sessionPost("/api/orgs/$orgId/license", """{"licensee":"ci-bot"}""", session)
        // The response body is the assertion message, so a refused licence shows the server's
        // reason.
        assertEquals(HttpStatus.CREATED, license.statusCode, license.body)
        return Org(orgId, Regex(""""id":"([^"]+)"""").find(license.body!!)!!.groupValues[1], session)
    }

    /** POSTs JSON with the session's CSRF token and returns the response and the session cookie to use next. */
    private fun sessionPost(path: String, body: String, session: String?): Pair<ResponseEntity<String>, String> {
        // With a null session no Cookie header is sent, so the token request starts a fresh
        // session.
        val cookie = HttpHeaders().apply { session?.let { set(HttpHeaders.COOKIE, it) } }
        val csrf = rest.exchange("/api/csrf/token", HttpMethod.GET, HttpEntity<Any>(cookie), Map::class.java)
        // The token endpoint may set a new session cookie, which then replaces the old one. The !!
        // fails when neither a new nor an earlier cookie exists.
        val current = sessionCookie(csrf) ?: session!!
        val headers = HttpHeaders().apply {
            contentType = MediaType.APPLICATION_JSON
            set(HttpHeaders.COOKIE, current)
            set("X-CSRF-TOKEN", csrf.body!!["token"] as String)
        }
        val response = rest.exchange(path, HttpMethod.POST, HttpEntity(body, headers), String::class.java)
        // Any non-2xx response fails at once, with the path, status and body in the message.
        assertTrue(response.statusCode.is2xxSuccessful, "$path: ${response.statusCode} ${response.body}")
        // Login can rotate the session, so a cookie set by the response wins over the one sent.
        return response to (sessionCookie(response) ?: current)
    }

    /**
     * Only the name=value pair before the first semicolon is kept; attributes such as Path or
     * Domain are dropped.
     */
    private fun sessionCookie(response: ResponseEntity<*>): String? =
        response.headers[HttpHeaders.SET_COOKIE]?.firstOrNull { it.startsWith("INSIGHTS_SESSION=") }?.substringBefore(";")
}
