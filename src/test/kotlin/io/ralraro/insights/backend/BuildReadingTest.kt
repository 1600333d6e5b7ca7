/*
 * Ingests the reports of one resource file through the build-report endpoint once for the whole
 * class, then reads them back through the build, mock-usage, central-repo, operations and
 * consumers endpoints and through the graph services. The PER_CLASS lifecycle lets the non-static
 * BeforeAll fill the lateinit fields that the tests read; the tests themselves issue only reads. A
 * random run suffix goes into the repo name, spec id and report text, so this class's rows stand
 * apart in the shared database. The inner Session keeps the cookie and adds a CSRF token to every
 * POST.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.junit5.GreenMailExtension
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphResponse
import io.ralraro.insights.backend.obfuscated.DependencyGraphService
import io.ralraro.insights.backend.obfuscated.ProtocolService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import java.util.UUID

/**
 * Reads back a build report ingested through the app: a central repo with one OpenAPI spec, and
 * two services of one repository, one providing (testing) and one consuming (stubbing) it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BuildReadingTest(
    @Autowired private val rest: TestRestTemplate,
    @Autowired private val jdbc: JdbcTemplate,
    @Autowired private val mapper: ObjectMapper,
    @Autowired private val graphService: DependencyGraphService,
    @Autowired private val protocolService: ProtocolService,
) {
    /**
     * withPerMethodLifecycle(false) keeps one mail server running across all methods, to match the
     * class-wide setup in ingest.
     */
    companion object {
        @JvmField
        @RegisterExtension
        val greenMail: GreenMailExtension = GreenMailExtension(TestMail.setup).withPerMethodLifecycle(false)
    }

    /**
     * Substituted for REPO in the report text, so the service repository and the central contracts
     * repository both carry it.
     */
    private val run = UUID.randomUUID().toString().take(8)
    private val repo = "shop-$run"
    /**
     * Spec ids are full URLs of the spec in its central repo; tests send this one as a query
     * parameter, or encoded where it is a path segment.
     */
    private val specId = "https://git.example/acme/contracts-$run/orders.yaml"
    private lateinit var admin: Session
    private lateinit var orgId: String
    private lateinit var licenseId: String
    private lateinit var other: Session
    private lateinit var otherOrgId: String

    /**
     * The order matters: the super admin saves a licence config before the org admin can create a
     * licence, and that licence's id then authorises the build-report posts.
     */
    @BeforeAll
    fun ingest() {
        val (adminSession, org) = orgAdmin()
        admin = adminSession; orgId = org
        val superAdmin = login("super-$run@w10.test", register = true, role = "SUPER_ADMIN")
        // An enterprise config with five seats, ending a year from now.
        val config = mapOf("seatCount" to 5, "individualRateLimit" to 100, "ciDailyRunLimit" to 100,
            "endDate" to ZonedDateTime.now().plusYears(1).toString(), "licenseType" to "ENTERPRISE")
        assertEquals(200, superAdmin.call(HttpMethod.POST, "/api/organizations/$orgId/license-config", config).statusCode.value())
        licenseId = admin.call(HttpMethod.POST, "/api/orgs/$orgId/license", mapOf("licensee" to "ci")).json()["id"].asText()
        // The ORG_ID and REPO placeholders are replaced as text before parsing, and each element
        // of the parsed JSON is posted as its own report.
        val reports = javaClass.getResource("/reports/reading-report.json")!!.readText()
            .replace("ORG_ID", orgId).replace("REPO", run)
        mapper.readTree(reports).forEach { report ->
            val response = Session().call(HttpMethod.POST, "/api/build-report", report, mapOf("Authorization" to "License $licenseId"))
            assertEquals(200, response.statusCode.value(), response.body)
        }
        // A second organisation with no builds is made last, for the isolation test.
        orgAdmin().let { (session, id) -> other = session; otherOrgId = id }
    }

    @Test
    fun `builds list the coverage of the providing and the consuming service`() {
        val builds = admin.call(HttpMethod.GET, "/api/builds?repoId=$repo&orgId=$orgId").json()
        assertEquals(2, builds["total"].asInt())
        // The first build is the consuming service and the second the providing one; builds()
        // callers rely on this order.
        val (consumer, provider) = builds["builds"].toList()
        // The consumer stubs one of the spec's two operations, giving 50 percent stub usage and no
        // coverage; the provider tests one of two, giving 50 percent coverage.
        assertEquals(listOf(0.0, 50.0, 2, "available"), listOf(consumer["apiCoverage"].asDouble(), consumer["stubUsage"].asDouble(), consumer["totalOperations"].asInt(), consumer["baselineStatus"].asText()))
        assertEquals(listOf(50.0, 0.0, 2, "success"), listOf(provider["apiCoverage"].asDouble(), provider["stubUsage"].asDouble(), provider["totalOperations"].asInt(), provider["status"].asText()))
        // a server whose default locale writes decimal commas lists them the same
        val locale = Locale.getDefault()
        // Locale-sensitive formatting would write 50,0 under this locale, yet the value must still
        // read as 50.0. The default is restored in finally because it is JVM-wide.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(50.0, builds()[1]["apiCoverage"].asDouble())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    @ExtendWith(OutputCaptureExtension::class)
    fun `an unexpected error logs the request without its credentials`(output: CapturedOutput) {
        // Build id 0, with a License header on a logged-in call, is expected to answer 500; only
        // the text after the last request-details banner in the captured stdout is checked.
        val response = admin.call(HttpMethod.GET, "/api/builds/0?orgId=$orgId&specId=$specId", extra = mapOf("Authorization" to "License $licenseId"))
        assertEquals(500, response.statusCode.value())
        val requestLog = output.out.substringAfterLast("=== REQUEST DETAILS")
        // Both credential headers must be masked, and the licence id must not appear anywhere in
        // that log.
        assertTrue("cookie: <redacted>" in requestLog && "authorization: <redacted>" in requestLog && licenseId !in requestLog, requestLog)
    }

    @Test
    fun `a service build gives its test data`() {
        // builds()[1] is the providing service, whose test data comes from the report file.
        val providerId = builds()[1]["id"].asLong()
        val testData = admin.call(HttpMethod.GET, "/api/builds/$providerId?orgId=$orgId&specId=$specId").json()
        assertEquals("order-1", testData["testDataRecords"][0]["testData"]["orders"][0].asText())
    }

    @Test
    fun `mock usage counts the consumer's stubs per central repo operation`() {
        val consumerId = builds()[0]["id"].asLong()
        // The spec URL is encoded as one path segment and passed as a URI object, so
        // TestRestTemplate sends it as it is instead of encoding the percent signs again.
        val usage = admin.call(HttpMethod.GET, URI("/api/builds/$consumerId/specs/${URLEncoder.encode(specId, Charsets.UTF_8)}/mockUsage?orgId=$orgId")).json()
        assertEquals(specId, usage["specId"].asText())
        // Every operation of the spec is listed even with no stubs: GET has three stub calls and
        // POST none.
        assertEquals(listOf("GET /orders 200" to 3, "POST /orders 201" to 0), usage["operations"].map { it["operationKey"].asText() to it["count"].asInt() })
    }

    @Test
    fun `latest central repo build of a spec`() {
        val latest = admin.call(HttpMethod.GET, "/api/centralRepo/latestBuild?orgId=$orgId&specIds=$specId").json()
        // specPath is relative to the central repo, so it is just orders.yaml.
        assertEquals("orders.yaml", latest["specPath"].asText())
        assertEquals(2, latest["totalOperations"].asInt())
    }

    @Test
    fun `operation lists count who tests and who stubs each operation`() {
        // window spans a day either side of now, which covers the builds from ingest; single()
        // asserts there is one central repo in the result.
        val legacy = admin.call(HttpMethod.GET, "/api/contracts/operations?${window(orgId)}").json().single()
        // The older endpoint reports one testCount per operation key.
        assertEquals(listOf("GET /orders 200" to 1, "POST /orders 201" to 0), legacy["operations"].map { it["operationKey"].asText() to it["testCount"].asInt() })
        val list = admin.call(HttpMethod.GET, "/api/v2/contracts/operations?${window(orgId)}").json().single()
        assertEquals("contracts-$run", list["repo"].asText())
        val get = list["operations"][0]
        // The v2 list splits path and method, counts tests and stubs, and names the stubbing
        // repo's URL; all values are compared as text.
        assertEquals(listOf("/orders", "GET", "1", "1", "https://git.example/acme/$repo"),
            listOf(get["path"], get["method"], get["testCount"], get["stubCount"], get["stubRepoUrl"][0]).map { it.asText() })
    }

    @Test
    fun `consumers of an operation are the services stubbing it`() {
        // The central repo URL carries a trailing slash here and the consumers are still found.
        val request = mapOf("centralRepoUrl" to "https://git.example/acme/contracts-$run/", "specPath" to "orders.yaml",
            "operations" to listOf("GET /orders 200", "POST /orders 201"))
        // Called with only the licence header, and the results come back in request order, GET
        // then POST.
        val (get, post) = Session().call(HttpMethod.POST, "/api/orgs/$orgId/operation/consumers", request, mapOf("Authorization" to "License $licenseId")).json().toList()
        // The consuming repo stubbed GET /orders three times.
        assertEquals(listOf(repo, "3"), listOf(get["consumers"][0]["repoId"].asText(), get["consumers"][0]["count"].asText()))
        assertEquals(0, post["consumers"].size())
    }

    @Test
    fun `service graph links the consumed operation to its provider`() {
        // Calls the services directly; a cut-off one minute ahead in UTC includes every build just
        // ingested.
        val graph = ServiceGraphResponse(graphService.buildServiceGraph(repo, LocalDateTime.now(ZoneOffset.UTC).plusMinutes(1), null), protocolService.getAllProtocols())
        val (orders, web) = graph.services
        // Service ids join the repo name with the service's config file path, and the orders
        // service comes first.
        assertEquals(listOf("$repo:orders/ralraro.yaml", "$repo:web/ralraro.yaml"), listOf(orders.serviceId, web.serviceId))
        assertEquals(listOf("GET /orders 200", "POST /orders 201"), orders.openApi["http"]!!.provides.map { it.operationKey })
        val consumed = web.openApi["http"]!!.consumes.single()
        // The web service's consumed GET is resolved to the orders service as its provider.
        assertEquals("GET /orders 200" to orders.serviceId, consumed.operationKey to consumed.serviceId)
        assertEquals("HTTP", graph.allProtocols["http"])
    }

    @Test
    fun `an org without builds reads empty results and another org is refused`() {
        // The other org's own reads succeed and come back with zero totals and empty lists.
        assertEquals(0, other.call(HttpMethod.GET, "/api/builds?repoId=$repo&orgId=$otherOrgId").json()["total"].asInt())
        assertEquals(0, other.call(HttpMethod.GET, "/api/v2/contracts/operations?${window(otherOrgId)}").json().size())
        assertEquals(0, other.call(HttpMethod.GET, "/api/contracts/operations?${window(otherOrgId)}").json().size())
        // The first org's data read with the other org's session is refused with 403.
        assertEquals(403, other.call(HttpMethod.GET, "/api/builds?repoId=$repo&orgId=$orgId").statusCode.value())
        assertEquals(403, other.call(HttpMethod.GET, "/api/v2/contracts/operations?${window(orgId)}").statusCode.value())
        val request = mapOf("centralRepoUrl" to "https://git.example/acme/contracts-$run", "specPath" to "orders.yaml", "operations" to listOf("GET /orders 200"))
        // The licence belongs to the first org, so using it on the other org's consumers endpoint
        // is refused.
        assertEquals(403, Session().call(HttpMethod.POST, "/api/orgs/$otherOrgId/operation/consumers", request, mapOf("Authorization" to "License $licenseId")).statusCode.value())
    }

    /**
     * Re-read on each call; index 0 is the consumer and 1 the provider.
     */
    private fun builds(): List<JsonNode> = admin.call(HttpMethod.GET, "/api/builds?repoId=$repo&orgId=$orgId").json()["builds"].toList()

    /**
     * Start and end lie one day either side of now in UTC, written as ISO-8601 text by
     * ZonedDateTime's toString.
     */
    private fun window(org: String) =
        "orgId=$org&startDate=${ZonedDateTime.now(ZoneOffset.UTC).minusDays(1)}&endDate=${ZonedDateTime.now(ZoneOffset.UTC).plusDays(1)}"

    /** A fresh user who creates an organization, logged in again so the session knows the org. */
    private fun orgAdmin(): Pair<Session, String> {
        // A full UUID makes the email unique, and the organisation name reuses it.
        val email = "admin-${UUID.randomUUID()}@w10.test"
        val session = login(email, register = true)
        val org = session.call(HttpMethod.POST, "/api/organizations", mapOf("userEmail" to email, "name" to "w10-$email")).json()["id"].asText()
        // The first session is dropped, and a new login returns a session that knows the
        // organisation.
        return login(email) to org
    }

    /**
     * Registers if asked, then sets any role in the database before logging in, so the new session
     * carries it; every account uses the same password.
     */
    private fun login(email: String, register: Boolean = false, role: String? = null): Session {
        val session = Session()
        val credentials = mapOf("email" to email, "password" to "Secret-123")
        // Registration must give 201 and login 200, or the setup fails at once.
        if (register) assertEquals(201, session.call(HttpMethod.POST, "/api/auth/register", credentials).statusCode.value())
        role?.let { jdbc.update("UPDATE user SET role = ? WHERE email = ?", it, email) }
        assertEquals(200, session.call(HttpMethod.POST, "/api/auth/login", credentials).statusCode.value())
        return session
    }

    private fun org.springframework.http.ResponseEntity<String>.json(): JsonNode = mapper.readTree(body)

    /** Keeps the session cookie and sends the session's CSRF token with each POST. */
    private inner class Session {
        // Holds "INSIGHTS_SESSION=value" ready to send back in the Cookie header; any response
        // that sets the cookie replaces it.
        private var cookie: String? = null

        // The path is wrapped into a URI as it is, so query strings must already be encoded.
        fun call(method: HttpMethod, path: String, body: Any? = null, extra: Map<String, String> = emptyMap()) =
            call(method, URI(path), body, extra)

        fun call(method: HttpMethod, uri: URI, body: Any? = null, extra: Map<String, String> = emptyMap()): org.springframework.http.ResponseEntity<String> {
            val headers = HttpHeaders()
            headers.contentType = MediaType.APPLICATION_JSON
            // Before each POST, a GET through this same session fetches the CSRF token; it runs
            // before the cookie is read below, so any cookie it sets is used.
            if (method == HttpMethod.POST) headers["X-CSRF-TOKEN"] = call(HttpMethod.GET, "/api/csrf/token").json()["token"].asText()
            cookie?.let { headers[HttpHeaders.COOKIE] = it }
            // Extra headers are set last and replace any of the same name.
            extra.forEach { (name, value) -> headers[name] = value }
            // The body is written to a JSON string by the shared mapper, and a null body sends
            // none.
            val response = rest.exchange(uri, method, HttpEntity(body?.let(mapper::writeValueAsString), headers), String::class.java)
            // Only the first INSIGHTS_SESSION cookie is kept, stripped of its attributes.
            response.headers[HttpHeaders.SET_COOKIE]?.firstOrNull { it.startsWith("INSIGHTS_SESSION=") }?.let { cookie = it.substringBefore(";") }
            return response
        }
    }
}
