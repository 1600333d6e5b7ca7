/*
 * Exercises licences end to end through a JDK HttpClient against the random server port. Client
 * objects keep one session each; registered, login, orgAdmin and superAdmin build the actors, and
 * superAdmin promotes a user by direct SQL. issue creates service-account licences. payload and
 * signedByKeyFile take licence text of the form base64 payload "." base64 signature, and check it
 * against a public key derived from the configured private key file. The tests then present
 * licences, sessions and headers to various endpoints and assert only status codes and a few
 * fields.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.icegreen.greenmail.junit5.GreenMailExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.jdbc.core.JdbcTemplate
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.UUID

/** Licences through the running program: issue, download, poll, refresh, revoke, config, reports and the licence header. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicenseTest(
    @LocalServerPort private val port: Int,
    @Autowired private val jdbc: JdbcTemplate,
    @Value("\${ralraro.license.private-key-file}") private val keyFile: String,
) {
    companion object {
        @JvmField
        @RegisterExtension
        val mail: GreenMailExtension = GreenMailExtension(TestMail.setup)
    }

    /**
     * One mapper serialises request bodies and parses every response into a JsonNode tree.
     */
    private val json = jacksonObjectMapper()

    /** Holds the session cookie by hand: the JDK cookie store refuses the cookie's `Domain=localhost`. */
    private inner class Client {
        private val http = HttpClient.newHttpClient()
        private var session: String? = null

        // Returns the status and the parsed body, or null when the body is blank.
        fun call(method: String, path: String, body: Any? = null, header: String? = null): Pair<Int, JsonNode?> {
            val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
            if (header != null) request.header("Authorization", header)
            if (method == "POST") {
                // A POST first makes a nested GET for the CSRF token through the same client. That
                // GET can set the session cookie, and because it runs before the Cookie header is
                // added below, the POST carries the fresh cookie.
                request.header("X-CSRF-TOKEN", call("GET", "/api/csrf/token").second!!["token"].asText())
                request.header("Content-Type", "application/json")
            }
            session?.let { request.header("Cookie", it) }
            // A null body is sent as an empty string, so GET and POST share one builder path.
            request.method(method, HttpRequest.BodyPublishers.ofString(body?.let { json.writeValueAsString(it) } ?: ""))
            val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
            // The stored session changes only when a response sets INSIGHTS_SESSION; other
            // responses keep the current one.
            response.headers().allValues("Set-Cookie").firstOrNull { it.startsWith("INSIGHTS_SESSION=") }
                ?.let { session = it.substringBefore(";") }
            return response.statusCode() to response.body().takeIf { it.isNotBlank() }?.let { json.readTree(it) }
        }

        fun get(path: String, header: String? = null) = call("GET", path, header = header)
        fun post(path: String, body: Any? = null, header: String? = null) = call("POST", path, body, header)
    }

    /**
     * The returned client already holds the logged-in session; a non-200 login fails the test.
     */
    private fun login(email: String) = Client().also { client ->
        assertEquals(200, client.post("/api/auth/login", mapOf("email" to email, "password" to "secret-pw")).first)
    }

    private fun registered(): String {
        val email = "lic-${UUID.randomUUID()}@example.test"
        // A throwaway client registers; only the email is kept for later logins.
        assertEquals(201, Client().post("/api/auth/register", mapOf("email" to email, "password" to "secret-pw")).first)
        return email
    }

    /** An org admin (logged in again after making the org, so the session carries the role) and the new org's id. */
    private fun orgAdmin(): Pair<Client, String> {
        val email = registered()
        val org = login(email).post("/api/organizations", mapOf("name" to "lic-org-${UUID.randomUUID()}", "userEmail" to email))
        // The org's id comes from the first login's response, but a second, fresh login is
        // returned because it carries the admin role.
        return login(email) to org.second!!["id"].asText()
    }

    private fun superAdmin(): Client {
        val email = registered()
        // The role is set straight in the user table, and the login afterwards puts it into the
        // session.
        jdbc.update("UPDATE user SET role = 'SUPER_ADMIN' WHERE email = ?", email)
        return login(email)
    }

    private fun issue(admin: Client, orgId: String, licensee: String = "ci-bot"): String {
        // The licence gets the label "ci"; its id is read from the 201 response.
        val (status, body) = admin.post("/api/orgs/$orgId/license", mapOf("licensee" to licensee, "labels" to listOf("ci")))
        assertEquals(201, status)
        return body!!["id"].asText()
    }

    /**
     * Six characters from uppercase letters and digits. The poll test uses "abc", which fits
     * neither length nor case, to get a 400.
     */
    private fun randomCode() = (1..6).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")

    /**
     * The payload decodes to "key=value" lines ending in newlines, which is why the checks look
     * for "id=...\n".
     */
    private fun payload(licenseText: String) = String(Base64.getDecoder().decode(licenseText.substringBefore(".")))

    private fun signedByKeyFile(licenseText: String): Boolean {
        // PEM header and footer lines are dropped, and the rest is MIME-decoded into PKCS#8 DER.
        val der = Base64.getMimeDecoder().decode(File(keyFile).readLines().filterNot { it.startsWith("-----") }.joinToString(""))
        val keys = KeyFactory.getInstance("RSA")
        val private = keys.generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
        // The public key is rebuilt from the CRT private key's modulus and public exponent, so no
        // separate public key file is needed.
        val public = keys.generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(public)
            // The signature covers the decoded payload bytes, not the base64 text.
            update(Base64.getDecoder().decode(licenseText.substringBefore(".")))
            verify(Base64.getDecoder().decode(licenseText.substringAfter(".")))
        }
    }

    @Test
    fun `an org admin issues a service account licence signed with the key file and downloads it`() {
        val (admin, orgId) = orgAdmin()
        val licenseId = issue(admin, orgId)

        val (status, body) = admin.get("/api/orgs/$orgId/licenses/$licenseId")
        assertEquals(200, status)
        val text = body!!["license"].asText()
        assertTrue(signedByKeyFile(text))
        assertTrue(payload(text).contains("id=$licenseId\n"))
        assertTrue(payload(text).contains("orgId=$orgId\n"))
        // The payload is re-encoded with "ci-bot" changed to "other" but the old signature kept,
        // and verification must then fail.
        assertFalse(signedByKeyFile(Base64.getEncoder().encodeToString(payload(text).replace("ci-bot", "other").toByteArray()) + "." + text.substringAfter(".")))

        val (otherAdmin, _) = orgAdmin()
        // An admin of a different org gets 403 for this org's licence.
        assertEquals(403, otherAdmin.get("/api/orgs/$orgId/licenses/$licenseId").first)
    }

    @Test
    fun `a client polls its code until the org approves it, then receives an individual licence`() {
        val (admin, orgId) = orgAdmin()
        val code = randomCode()
        // An unapproved, well-formed code gets 202, meaning the client should keep polling; a
        // malformed code gets 400.
        assertEquals(202, Client().get("/api/license/poll?code=$code").first)
        assertEquals(400, Client().get("/api/license/poll?code=abc").first)

        assertEquals(202, admin.post("/api/orgs/$orgId/licenses/approve-request", mapOf("code" to code, "labels" to listOf("dev"))).first)
        val (status, body) = Client().get("/api/license/poll?code=$code")
        assertEquals(200, status)
        val text = body!!["license"].asText()
        assertTrue(signedByKeyFile(text))
        assertTrue(payload(text).contains("userType=INDIVIDUAL"))
        // After the licence has been handed out once, polling the same code returns 202 again.
        assertEquals(202, Client().get("/api/license/poll?code=$code").first)

        val licenseId = payload(text).lines().first { it.startsWith("id=") }.substringAfter("=")
        // A licence handed out through polling cannot be downloaded through the org's licence
        // endpoint, so this admin gets 403.
        assertEquals(403, admin.get("/api/orgs/$orgId/licenses/$licenseId").first)
    }

    @Test
    fun `a licence status refresh returns the licence, and not under another org`() {
        val (admin, orgId) = orgAdmin()
        val licenseId = issue(admin, orgId)

        // The refresh is made by a client with no login; the URL alone identifies org and licence.
        val (status, body) = Client().post("/api/orgs/$orgId/licenses/status/$licenseId")
        assertEquals(200, status)
        assertTrue(payload(body!!["refreshedLicense"].asText()).contains("id=$licenseId\n"))
        // The same licence under a random org id is not found.
        assertEquals(404, Client().post("/api/orgs/${UUID.randomUUID()}/licenses/status/$licenseId").first)
    }

    @Test
    fun `reports count the licences of the org, and bulk revoke moves one to inactive`() {
        val (admin, orgId) = orgAdmin()
        val kept = issue(admin, orgId, "bot-a")
        val revoked = issue(admin, orgId, "bot-b")

        // Only the listed licence is revoked, and the response counts one.
        val (status, body) = admin.post("/api/orgs/$orgId/users/licenses/revoke/bulk", mapOf("licenseIds" to listOf(revoked)))
        assertEquals(200, status)
        assertEquals(1, body!!["revoked"].asInt())

        // total and the weekly buckets count both licences, the revoked one included.
        assertEquals(2, admin.get("/api/org/$orgId/licenses/total").second!!["total"].asInt())
        assertEquals(2, admin.get("/api/org/$orgId/licenses/weekly").second!!.sumOf { it["count"].asInt() })
        // Active and inactive split the two licences by revocation.
        assertEquals(listOf(kept), admin.get("/api/org/$orgId/licenses/active").second!!.map { it["id"].asText() })
        assertEquals(listOf(revoked), admin.get("/api/org/$orgId/licenses/inactive").second!!.map { it["id"].asText() })
        // An admin of another org is refused the reports.
        assertEquals(403, orgAdmin().first.get("/api/org/$orgId/licenses/total").first)
    }

    @Test
    fun `a super admin updates the licence config, which mails the licence recipient`() {
        val (admin, orgId) = orgAdmin()
        // A new org starts with 5 seats, which the mail below reports as "5 -> 9".
        assertEquals(5, admin.get("/api/orgs/$orgId/license-config").second!!["seatCount"].asInt())
        val update = mapOf("seatCount" to 9, "individualRateLimit" to 50, "ciDailyRunLimit" to 20,
            "endDate" to "2030-01-01T00:00:00Z", "licenseType" to "ENTERPRISE")
        // An org admin cannot change its own licence config; only the super admin below can.
        assertEquals(403, admin.post("/api/organizations/$orgId/license-config", update).first)

        assertEquals(200, superAdmin().post("/api/organizations/$orgId/license-config", update).first)
        assertEquals(9, admin.get("/api/orgs/$orgId/license-config").second!!["seatCount"].asInt())
        // The mail goes out through a db-scheduler task, so it arrives within a few polling intervals.
        fun mailed() = mail.receivedMessages.any {
            // The match needs the expected recipient and the seat-count change in the message
            // text.
            it.allRecipients.any { r -> r.toString() == "licensing@localhost" } && it.content.toString().contains("5 -> 9")
        }
        // Polls every 250 ms for up to 30 s, then asserts once more so a missing mail fails the
        // test.
        val deadline = System.currentTimeMillis() + 30_000
        while (!mailed() && System.currentTimeMillis() < deadline) Thread.sleep(250)
        assertTrue(mailed())
    }

    @Test
    fun `the licence header is refused for another org, a revoked or expired licence, or a malformed header`() {
        val (admin, orgId) = orgAdmin()
        val licenseId = issue(admin, orgId)
        val revoked = issue(admin, orgId, "bot-revoked")
        admin.post("/api/orgs/$orgId/users/licenses/revoke/bulk", mapOf("licenseIds" to listOf(revoked)))
        val consumers = mapOf("centralRepoUrl" to "https://git.example/central", "specPath" to "a.yaml", "operations" to listOf("GET /a"))
        // Each call uses a fresh client with no session, so only the licence header can authorise
        // it.
        fun consumersStatus(header: String, org: String = orgId) = Client().post("/api/orgs/$org/operation/consumers", consumers, header).first

        // A valid licence of the same org is accepted. Another org's path, a revoked licence, a
        // Bearer scheme or a non-UUID id are all refused.
        assertEquals(200, consumersStatus("License $licenseId"))
        assertEquals(403, consumersStatus("License $licenseId", orgAdmin().second))
        assertEquals(403, consumersStatus("License $revoked"))
        assertEquals(403, consumersStatus("Bearer $licenseId"))
        assertEquals(403, consumersStatus("License not-a-uuid"))

        val code = randomCode()
        admin.post("/api/orgs/$orgId/licenses/approve-request", mapOf("code" to code))
        // The individual licence's id is read from the payload of the polled licence.
        val individual = payload(Client().get("/api/license/poll?code=$code").second!!["license"].asText())
            .lines().first { it.startsWith("id=") }.substringAfter("=")
        val operations = "/api/v2/contracts/operations?orgId=$orgId&startDate=2026-01-01T00:00:00Z&endDate=2026-02-01T00:00:00Z"
        // On the operations endpoint a service-account licence is accepted and an individual
        // licence is refused.
        assertEquals(200, Client().get(operations, "License $licenseId").first)
        assertEquals(403, Client().get(operations, "License $individual").first)

        // The org's end date is moved into the past, so even a licence issued afterwards is
        // refused.
        superAdmin().post("/api/organizations/$orgId/license-config", mapOf("seatCount" to 5, "individualRateLimit" to 100,
            "ciDailyRunLimit" to 10, "endDate" to "2020-01-01T00:00:00Z", "licenseType" to "ENTERPRISE"))
        assertEquals(403, consumersStatus("License ${issue(admin, orgId, "bot-expired")}"))
    }
}
