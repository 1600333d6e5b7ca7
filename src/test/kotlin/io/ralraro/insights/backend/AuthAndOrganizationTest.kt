/*
 * Drives registration, login, password reset, invitations, organisation management, access rules
 * and SAML single sign-on against the running application over real HTTP. Each test makes its own
 * users, domains and organisations with random suffixes, so tests share one database without
 * clashing. The inner Browser keeps one session cookie and fetches a fresh CSRF token before every
 * POST. Helpers build on it to make an org admin, wait for mail caught by GreenMail and sign SAML
 * responses with a test key. Setup or checks with no matching endpoint go straight to the database
 * through JdbcTemplate or the user repository.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.GreenMailUtil
import io.ralraro.insights.backend.internal.models.domain.DEMO_ORG_ID
import io.ralraro.insights.backend.obfuscated.MutableRelyingPartyRegistrationRepository
import io.ralraro.insights.backend.obfuscated.UserRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.jdbc.core.JdbcTemplate
import java.io.StringWriter
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.xml.crypto.dsig.CanonicalizationMethod
import javax.xml.crypto.dsig.DigestMethod
import javax.xml.crypto.dsig.Transform
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMSignContext
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec
import javax.xml.crypto.dsig.spec.TransformParameterSpec
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/** Accounts, organisations, invites and SSO, driven over HTTP with a session cookie as the dashboard does. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AuthAndOrganizationTest(
    @Autowired private val mapper: ObjectMapper,
    @Autowired private val jdbc: JdbcTemplate,
    @Autowired private val users: UserRepository,
    @Autowired private val registrations: MutableRelyingPartyRegistrationRepository,
) {
    /**
     * JvmField turns the extension into a static field for JUnit to register; mailTo polls the
     * messages this server receives.
     */
    companion object {
        @JvmField
        @RegisterExtension
        val mail = GreenMailExtension(TestMail.setup)

        /**
         * The IdP entity ID, used as the Issuer of every signed response and as the entityID of
         * the metadata that ssoConfig writes.
         */
        const val IDP = "https://idp.example.test/metadata"
    }

    /**
     * Filled with the random port once the server is up; every request URI and the SAML assertion
     * consumer address are built from it.
     */
    @LocalServerPort
    private var port = 0

    /**
     * Every response is cut down to its status, its parsed JSON and its Location header, which the
     * SAML redirect checks need.
     */
    private data class Reply(val status: Int, val json: JsonNode, val location: String?)

    /** One browser: keeps its own session cookie (the JDK cookie jar refuses Domain=localhost); POSTs carry the CSRF token. */
    private inner class Browser {
        /**
         * A default JDK client does not follow redirects, so 302 replies from the SAML endpoints
         * come back with their Location header intact.
         */
        private val http = HttpClient.newHttpClient()
        /**
         * Null until a response sets INSIGHTS_SESSION; send replaces it on each new Set-Cookie and
         * clears it when the cookie value comes back empty.
         */
        private var session: String? = null

        fun get(path: String) = send(HttpRequest.newBuilder(uri(path)).GET())

        /**
         * The CSRF token GET runs through this same browser while the POST is being built, and
         * send adds the cookie only afterwards, so the POST carries whatever session that GET left
         * behind.
         */
        fun post(path: String, body: Any) = send(
            HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/json")
                .header("X-CSRF-TOKEN", get("/api/csrf/token").json["token"].asText())
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
        )

        /**
         * Returns the reply without asserting, so each test checks for 200 or 401 itself.
         */
        fun login(email: String, password: String) = post("/api/auth/login", mapOf("email" to email, "password" to password))

        /** Starts SAML login as the browser does and returns the ID of the AuthnRequest sent to the IdP. */
        fun authnRequestId(orgId: String): String {
            // The Location of the redirect holds the HTTP-Redirect binding's SAMLRequest
            // parameter; it is cut out up to the next ampersand and then URL-decoded.
            val request = URLDecoder.decode(get("/saml2/authenticate/$orgId").location!!.substringAfter("SAMLRequest=").substringBefore("&"), UTF_8)
            // The redirect binding base64-encodes a raw deflate stream with no zlib header, hence
            // Inflater(true) after the base64 decode.
            val xml = InflaterInputStream(Base64.getDecoder().decode(request).inputStream(), Inflater(true)).readAllBytes().decodeToString()
            // The first ID attribute in the request is its own ID, which samlResponse echoes as
            // InResponseTo so the SP can match the response to this request.
            return Regex("""ID="([^"]+)"""").find(xml)!!.groupValues[1]
        }

        /**
         * Posts the base64 response as the SAMLResponse form field to the org's assertion consumer
         * endpoint, as an IdP's auto-submitted form would; no CSRF header is added.
         */
        fun postSamlResponse(orgId: String, response: String) = send(
            HttpRequest.newBuilder(uri("/login/saml2/sso/$orgId"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(response, UTF_8)))
        )

        private fun uri(path: String) = URI("http://localhost:$port$path")

        /**
         * The stored cookie goes out first; from the reply only the first INSIGHTS_SESSION
         * Set-Cookie counts. "INSIGHTS_SESSION=abc; Path=/" stores abc, while "INSIGHTS_SESSION=;
         * Max-Age=0" leaves an empty value, which clears the session.
         */
        private fun send(request: HttpRequest.Builder): Reply {
            session?.let { request.header("Cookie", "INSIGHTS_SESSION=$it") }
            val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
            response.headers().allValues("Set-Cookie").firstOrNull { it.startsWith("INSIGHTS_SESSION=") }
                ?.let { session = it.substringAfter("=").substringBefore(";").ifEmpty { null } }
            // An empty body is read as {} so that json lookups in tests give missing nodes instead
            // of a parse failure.
            return Reply(response.statusCode(), mapper.readTree(response.body().ifEmpty { "{}" }), response.headers().firstValue("Location").orElse(null))
        }
    }

    /**
     * The first eight hex digits of a random UUID keep emails, domains and names apart between
     * tests.
     */
    private fun unique() = UUID.randomUUID().toString().take(8)

    /**
     * The default password is the one orgAdmin and most tests log in with.
     */
    private fun register(browser: Browser, email: String, password: String = "secret-1") =
        browser.post("/api/auth/register", mapOf("email" to email, "password" to password))

    /** A logged-in org admin of a new organisation; logs in again after creating it so the session knows the org. */
    private fun orgAdmin(domain: String = "${unique()}.test"): Triple<Browser, String, String> {
        val browser = Browser()
        val email = "admin-${unique()}@$domain"
        register(browser, email)
        browser.login(email, "secret-1")
        // The creating user's email goes in the body, and the reply's id is the new organisation's
        // ID.
        val orgId = browser.post("/api/organizations", mapOf("userEmail" to email, "name" to "org-${unique()}")).json["id"].asText()
        browser.login(email, "secret-1")
        return Triple(browser, email, orgId)
    }

    /** Waits for a mail to this address with this word in its subject and returns the body. */
    private fun mailTo(email: String, subject: String): String {
        // Polls every 200 ms for up to 30 seconds instead of checking once, so a mail that arrives
        // after the HTTP reply is still found.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // A match needs both the subject word and an exact recipient. The first match in
            // arrival order wins, so an earlier mail with the same word to the same address would
            // be returned instead.
            mail.receivedMessages.firstOrNull { it.subject.contains(subject) && it.allRecipients.any { r -> r.toString() == email } }
                ?.let { return GreenMailUtil.getBody(it) }
            Thread.sleep(200)
        }
        throw AssertionError("No mail to $email")
    }

    /** The IdP's answer: a Response whose Assertion is signed (enveloped, exclusive c14n, RSA-SHA256) with the IdP's test key. */
    private fun samlResponse(orgId: String, email: String, inResponseTo: String, audience: String = "insights-sp"): String {
        // Keeps the JDK's built-in XML security code from putting line breaks into base64
        // signature values. The property is set for the whole JVM.
        System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true")
        // Destination and Recipient must name the same endpoint that postSamlResponse posts to.
        val acs = "http://localhost:$port/login/saml2/sso/$orgId"
        // Truncated to whole seconds so the printed instants have no fraction. The assertion is
        // valid from 60 seconds before now to 300 seconds after.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val later = now.plusSeconds(300)
        // InResponseTo appears on both the Response and the SubjectConfirmationData, each carrying
        // the AuthnRequest ID, and the audience parameter decides which SP the assertion is meant
        // for.
        val xml = """<samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion"
            ID="_r${unique()}" Version="2.0" IssueInstant="$now" Destination="$acs" InResponseTo="$inResponseTo"><saml:Issuer>$IDP</saml:Issuer>
            <samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>
            <saml:Assertion ID="_a${unique()}" Version="2.0" IssueInstant="$now"><saml:Issuer>$IDP</saml:Issuer>
            <saml:Subject><saml:NameID Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">$email</saml:NameID>
            <saml:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer">
            <saml:SubjectConfirmationData NotOnOrAfter="$later" Recipient="$acs" InResponseTo="$inResponseTo"/></saml:SubjectConfirmation></saml:Subject>
            <saml:Conditions NotBefore="${now.minusSeconds(60)}" NotOnOrAfter="$later"><saml:AudienceRestriction><saml:Audience>$audience</saml:Audience></saml:AudienceRestriction></saml:Conditions>
            <saml:AuthnStatement AuthnInstant="$now"><saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>
            </saml:Assertion></samlp:Response>"""
        // Parsing must be namespace-aware so that the namespace lookups below and exclusive
        // canonicalisation can see the saml and samlp prefixes.
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(xml.byteInputStream())
        val assertion = document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0) as Element
        // DOM does not treat an attribute named ID as an ID by itself; marking it lets the "#ID"
        // reference resolve during signing.
        assertion.setIdAttributeNS(null, "ID", true)
        // Drops the PEM armour lines and joins the base64 body, which must decode to an
        // unencrypted PKCS#8 RSA key for generatePrivate to accept it.
        val pem = javaClass.getResource("/saml/idp-key.pem")!!.readText().lines().filter { !it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val signatures = XMLSignatureFactory.getInstance("DOM")
        // The reference points at the Assertion by ID. The enveloped transform removes the
        // Signature from what is digested, so placing the signature inside the signed element
        // still verifies.
        val reference = signatures.newReference("#" + assertion.getAttribute("ID"), signatures.newDigestMethod(DigestMethod.SHA256, null),
            listOf(signatures.newTransform(Transform.ENVELOPED, null as TransformParameterSpec?),
                signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, null as TransformParameterSpec?)), null, null)
        val signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, null as C14NMethodParameterSpec?),
            signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), listOf(reference))
        // the Signature goes right after the Assertion's Issuer
        val subject = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Subject").item(0)
        // The next-sibling argument places the Signature inside the Assertion, and the "ds" prefix
        // is used on its elements. Only the Assertion is signed; the outer Response is not.
        signatures.newXMLSignature(signedInfo, null).sign(DOMSignContext(key, assertion, subject).apply { defaultNamespacePrefix = "ds" })
        // Serialises the whole document, signature included, with an identity transformer;
        // toByteArray then encodes it as UTF-8 before the base64 step of the POST binding.
        val out = StringWriter().also { TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(it)) }
        return Base64.getEncoder().encodeToString(out.toString().toByteArray())
    }

    /**
     * Takes the first run of hex digits and dashes after "token=" in a mail body, so each mail is
     * expected to carry one token link.
     */
    private fun tokenIn(body: String) = Regex("token=([0-9a-f-]+)").find(body)!!.groupValues[1]

    /**
     * Builds the sso-config request body. The IdP metadata is written to a temporary file, and its
     * file URI is passed as metadataUrl. The same certificate goes both into that metadata without
     * its armour and into the certificate field as full PEM.
     */
    private fun ssoConfig(idpEntityId: String = IDP): Map<String, Any> {
        val pem = javaClass.getResource("/saml/idp-cert.pem")!!.readText()
        val der = pem.lines().filter { !it.startsWith("-----") }.joinToString("")
        val metadata = Files.createTempFile("idp-metadata", ".xml").also { it.toFile().deleteOnExit() }
        // The metadata's entityID is always IDP, whatever idpEntityId is passed in, which is how
        // the mismatch test gets a config naming an IdP the metadata lacks.
        Files.writeString(metadata, """
            <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" entityID="$IDP">
              <md:IDPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                <md:KeyDescriptor use="signing"><ds:KeyInfo xmlns:ds="http://www.w3.org/2000/09/xmldsig#">
                  <ds:X509Data><ds:X509Certificate>$der</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>
                <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="https://idp.example.test/sso"/>
              </md:IDPSSODescriptor>
            </md:EntityDescriptor>""".trimIndent())
        return mapOf("spEntityId" to "insights-sp", "idpEntityId" to idpEntityId, "metadataUrl" to metadata.toUri().toString(),
            "certificate" to pem, "enabled" to true)
    }

    /** An org whose email domain maps to it (no endpoint adds domains) with SAML saved and enabled. */
    private fun ssoOrg(): Triple<Browser, String, String> {
        val domain = "${unique()}.test"
        val (admin, email, orgId) = orgAdmin(domain)
        // Maps the admin's own domain to the org, so check-email and SAML users with that domain
        // resolve to this organisation.
        jdbc.update("insert into organization_email_domain (created_ts, domain_name, organization_id) values (now(6), ?, ?)", domain, orgId)
        // The save must succeed, since the SAML tests depend on the relying party it registers.
        assertEquals(200, admin.post("/api/organizations/$orgId/sso-config", ssoConfig()).status)
        return Triple(admin, domain, orgId)
    }

    @Test
    fun `register, log in, refresh and log out`() {
        val browser = Browser()
        val email = "user-${unique()}@${unique()}.test"
        // With no session the refresh endpoint answers 401, which also shows a new Browser starts
        // without a cookie.
        assertEquals(401, browser.get("/api/auth/refresh").status)
        val registered = register(browser, email)
        assertEquals(201, registered.status)
        assertEquals(email, registered.json["email"].asText())
        assertTrue(mailTo(email, "Registration").contains("has been registered"))

        assertEquals(200, browser.login(email, "secret-1").status)
        // The login session is stored in Spring Session's JDBC table with the email as principal
        // name; one row means a single session for this new user.
        assertEquals(1, jdbc.queryForObject("select count(*) from SPRING_SESSION where PRINCIPAL_NAME = ?", Int::class.java, email))
        assertEquals(email, browser.get("/api/auth/refresh").json["email"].asText())

        assertEquals(200, browser.post("/api/auth/logout", emptyMap<String, String>()).status)
        // After logout the cookie no longer authenticates, so even a made-up org path answers 401
        // rather than 403 or 404.
        assertEquals(401, browser.get("/api/organizations/any/details").status)
    }

    @Test
    fun `wrong password and duplicate registration are refused`() {
        val browser = Browser()
        val email = "user-${unique()}@${unique()}.test"
        register(browser, email)
        // Registering the same email a second time is refused with 409.
        assertEquals(409, register(browser, email).status)
        assertEquals(401, browser.login(email, "wrong").status)
    }

    @Test
    fun `password reset mail carries the token that sets the new password`() {
        val (_, email, _) = orgAdmin()
        val browser = Browser()
        // The request answers 202 and sends the reset mail; the token is read from the mail body,
        // not from the reply.
        assertEquals(202, browser.post("/api/auth/send-password-reset-email", mapOf("email" to email)).status)
        val token = tokenIn(mailTo(email, "Reset"))

        // Mismatched password and confirmPassword get 400 without using up the token, since the
        // same token succeeds on the next line.
        assertEquals(400, browser.post("/api/auth/password-reset", mapOf("token" to token, "password" to "n1", "confirmPassword" to "n2")).status)
        assertEquals(202, browser.post("/api/auth/password-reset", mapOf("token" to token, "password" to "new-2", "confirmPassword" to "new-2")).status)
        assertEquals(401, browser.login(email, "secret-1").status)
        assertEquals(200, browser.login(email, "new-2").status)
        // a used token, an unknown one and an expired one are all refused
        assertEquals(404, browser.post("/api/auth/password-reset", mapOf("token" to token, "password" to "x", "confirmPassword" to "x")).status)
        assertEquals(404, browser.post("/api/auth/password-reset", mapOf("token" to "no-such-token", "password" to "x", "confirmPassword" to "x")).status)
        // A second reset request creates a fresh unused token, read straight from the table
        // instead of from the mail.
        browser.post("/api/auth/send-password-reset-email", mapOf("email" to email))
        // queryForObject needs exactly one row; the first token no longer counts because the
        // successful reset marked it used.
        val expired = jdbc.queryForObject("select token from password_reset_token t join user u on u.id = t.user_id where u.email = ? and t.used = false", String::class.java, email)
        // Moving expires_at a minute into the past makes the token expired without waiting.
        jdbc.update("update password_reset_token set expires_at = now(6) - interval 1 minute where token = ?", expired)
        assertEquals(404, browser.post("/api/auth/password-reset", mapOf("token" to expired, "password" to "x", "confirmPassword" to "x")).status)
    }

    @Test
    fun `invitation mail carries a token that is read and accepted`() {
        val (admin, adminEmail, orgId) = orgAdmin()
        val invitee = "invitee-${unique()}@${unique()}.test"
        // The admin's own address is counted under alreadyInOrg, not invited, so of the two
        // addresses only the invitee counts as invited.
        val invited = admin.post("/api/organizations/$orgId/invite", mapOf("emails" to listOf(invitee, adminEmail)))
        assertEquals(1, invited.json["invited"].asInt())
        assertEquals(1, invited.json["alreadyInOrg"].asInt())
        val token = tokenIn(mailTo(invitee, "Invitation"))

        val browser = Browser()
        // Reading an invite needs no login and reports the inviter's email.
        assertEquals(adminEmail, browser.get("/api/invite/$token").json["invitedBy"].asText())
        // Accepting sets the invitee's password, after which login reports the organisation they
        // joined.
        assertEquals(200, browser.post("/api/invite/accept/$token", mapOf("password" to "mine-1", "confirmPassword" to "mine-1")).status)
        assertEquals(orgId, browser.login(invitee, "mine-1").json["orgId"].asText())
        // accepted, unknown and expired tokens are gone
        assertEquals(404, browser.get("/api/invite/$token").status)
        assertEquals(404, browser.get("/api/invite/no-such-token").status)
        val other = "invitee-${unique()}@${unique()}.test"
        admin.post("/api/organizations/$orgId/invite", mapOf("emails" to listOf(other)))
        // The expiry is set through the invitee's user row, so inviting an address has already
        // created a user for it before acceptance.
        jdbc.update("update org_invite_token set expires_at = now(6) - interval 1 minute where user_id = (select id from user where email = ?)", other)
        val expired = jdbc.queryForObject("select token from org_invite_token where user_id = (select id from user where email = ?)", String::class.java, other)
        assertEquals(404, browser.post("/api/invite/accept/$expired", mapOf("password" to "x", "confirmPassword" to "x")).status)
    }

    @Test
    fun `organisation is created, read, updated and loses members`() {
        val (admin, adminEmail, orgId) = orgAdmin()
        val withUsers = admin.get("/api/organizations/$orgId").json
        assertEquals(adminEmail, withUsers["createdBy"]["email"].asText())
        assertEquals(false, withUsers["ssoEnabled"].asBoolean())
        assertEquals(orgId, admin.get("/api/organizations/$orgId/details").json["id"].asText())
        // A new organisation starts with a single seat-usage threshold of 70 percent.
        assertEquals(listOf(70), admin.get("/api/organizations/$orgId/details-with-license-config").json["seatCountUsageThresholdPercentages"].map { it.asInt() })

        val name = "renamed-${unique()}"
        // The update takes the name, minCoverageThreshold and threshold list together and returns
        // the updated organisation.
        val updated = admin.post("/api/organizations/$orgId", mapOf("name" to name, "minCoverageThreshold" to 40, "seatCountUsageThresholdPercentages" to listOf(50, 90))).json
        assertEquals(name, updated["name"].asText())
        assertEquals(listOf(50, 90), updated["seatCountUsageThresholdPercentages"].map { it.asInt() })
        // a name another organisation uses is refused and nothing changes
        val (other, _, otherId) = orgAdmin()
        val taken = other.get("/api/organizations/$otherId/details").json["name"].asText()
        assertEquals(409, admin.post("/api/organizations/$orgId", mapOf("name" to taken, "minCoverageThreshold" to 10, "seatCountUsageThresholdPercentages" to listOf(60))).status)
        // 40 is the value from the earlier successful update, so the refused update changed
        // nothing, not even the threshold it also carried.
        assertEquals(40, admin.get("/api/organizations/$orgId/details").json["minCoverageThreshold"].asInt())

        // single() asserts that the admin is the only member at this point.
        val memberId = admin.get("/api/organizations/$orgId").json["users"].single()["userId"].asText()
        // Unknown ids are skipped: two ids go in and one user is removed.
        assertEquals(1, admin.post("/api/organizations/$orgId/users/remove/bulk", mapOf("userIds" to listOf(memberId, "unknown"))).json["removed"].asInt())
        // The removed admin has no organisation any more, checked through the repository rather
        // than over HTTP.
        assertNull(users.findByEmailWithOrganization(adminEmail)!!.organization)

        // only a super admin lists all organisations
        assertEquals(403, admin.get("/api/organizations").status)
        val root = Browser()
        val rootEmail = "root-${unique()}@${unique()}.test"
        register(root, rootEmail)
        // The role is set in the database before login, so the session created next carries
        // SUPER_ADMIN.
        jdbc.update("update user set role = 'SUPER_ADMIN' where email = ?", rootEmail)
        root.login(rootEmail, "secret-1")
        // Each entry in the full list wraps its organisation under an organization key.
        assertTrue(root.get("/api/organizations").json.any { it["organization"]["id"].asText() == orgId })
    }

    @Test
    fun `another org's user and a plain member are refused`() {
        val (admin, _, orgId) = orgAdmin()
        val (stranger, _, _) = orgAdmin()
        // Every read path of the organisation, the bare one included, is refused to another org's
        // admin; the path is passed as the failure message.
        for (path in listOf("", "/details", "/details-with-license-config", "/sso-config")) {
            assertEquals(403, stranger.get("/api/organizations/$orgId$path").status, path)
        }
        assertEquals(403, stranger.post("/api/organizations/$orgId/invite", mapOf("emails" to listOf("x@y.test"))).status)
        assertEquals(403, stranger.post("/api/organizations/$orgId/users/remove/bulk", mapOf("userIds" to listOf("x"))).status)
        assertEquals(403, stranger.post("/api/organizations/$orgId/sso-config", ssoConfig()).status)

        val member = "member-${unique()}@${unique()}.test"
        admin.post("/api/organizations/$orgId/invite", mapOf("emails" to listOf(member)))
        val browser = Browser()
        // The member accepts the invite and logs in from a new browser; no status is checked here,
        // so a failure shows up in the assertions below.
        browser.post("/api/invite/accept/${tokenIn(mailTo(member, "Invitation"))}", mapOf("password" to "m-1", "confirmPassword" to "m-1"))
        browser.login(member, "m-1")
        // A plain member may read the details, but not the view with the licence configuration.
        assertEquals(200, browser.get("/api/organizations/$orgId/details").status)
        assertEquals(403, browser.get("/api/organizations/$orgId/details-with-license-config").status)

        // the demo org id opens its build reads to anyone, and no other endpoint
        val owner = "owner-${unique()}@${unique()}.test"
        register(Browser(), owner)
        // Passing the demo org id as a query parameter does not let an anonymous POST create an
        // organisation for a registered user, and no organisation is attached to that user.
        assertEquals(401, Browser().post("/api/organizations?orgId=$DEMO_ORG_ID", mapOf("userEmail" to owner, "name" to "demo-${unique()}")).status)
        assertNull(users.findByEmailWithOrganization(owner)!!.organization)
        // An anonymous build read for the demo org is not refused with 401 or 403; it answers 404
        // for repo id "any".
        assertEquals(404, Browser().get("/api/builds?repoId=any&orgId=$DEMO_ORG_ID").status)
    }

    @Test
    fun `saved sso-config registers the relying party and check-email redirects to it`() {
        val (admin, domain, orgId) = ssoOrg()
        // Saving registers a relying party under the org ID as its registration id, carrying the
        // metadata's entity ID.
        assertEquals(IDP, registrations.findByRegistrationId(orgId)!!.assertingPartyMetadata.entityId)
        // Reading the config back returns the certificate as full PEM.
        assertTrue(admin.get("/api/organizations/$orgId/sso-config").json["certificate"].asText().contains("BEGIN CERTIFICATE"))
        assertEquals(true, admin.get("/api/organizations/$orgId").json["ssoEnabled"].asBoolean())

        val browser = Browser()
        // check-email looks only at the domain: any address in the mapped domain gets the org's
        // SAML start path, and an unmapped domain gets a null redirectUrl.
        assertEquals("/saml2/authenticate/$orgId", browser.post("/api/auth/check-email", mapOf("email" to "anyone@$domain")).json["redirectUrl"].asText())
        assertTrue(browser.post("/api/auth/check-email", mapOf("email" to "anyone@${unique()}.test")).json["redirectUrl"].isNull)
        // SSO users get no password reset; their password login still answers
        val adminEmail = admin.get("/api/auth/refresh").json["email"].asText()
        // The admin's domain is now SSO-mapped, so login still accepts the password but reports
        // isViaSSO, and a reset request is refused with 409.
        assertEquals(true, browser.login(adminEmail, "secret-1").json["isViaSSO"].asBoolean())
        assertEquals(409, browser.post("/api/auth/send-password-reset-email", mapOf("email" to adminEmail)).status)
    }

    @Test
    fun `sso-config naming an IdP missing from the metadata is refused and not stored`() {
        val (admin, _, orgId) = ssoOrg()
        // The metadata file still names IDP, so a config naming a different IdP entity is rejected
        // with 400.
        assertEquals(400, admin.post("/api/organizations/$orgId/sso-config", ssoConfig("https://other-idp.test")).status)
        // The earlier config stays stored unchanged.
        assertEquals(IDP, admin.get("/api/organizations/$orgId/sso-config").json["idpEntityId"].asText())
    }

    @Test
    fun `SAML login creates the user in the org of the email's domain, logs them in and refuses a wrong audience`() {
        val (_, domain, orgId) = ssoOrg()
        val email = "sso-${unique()}@$domain"
        val browser = Browser()
        // Each post uses a fresh AuthnRequest ID from the same browser. With audience other-sp
        // instead of the configured insights-sp, the response is refused with 401 and no user is
        // created.
        assertEquals(401, browser.postSamlResponse(orgId, samlResponse(orgId, email, browser.authnRequestId(orgId), audience = "other-sp")).status)
        assertNull(users.findByEmailWithOrganization(email))

        val reply = browser.postSamlResponse(orgId, samlResponse(orgId, email, browser.authnRequestId(orgId)))
        // A valid response redirects to the dashboard's SSO login page with a profile parameter;
        // the status and body go into the failure message.
        assertTrue(reply.location!!.contains("/dashboard/login-sso?profile="), "${reply.status} ${reply.json}")
        // The new user is placed in the organisation mapped to their email domain.
        assertEquals(orgId, users.findByEmailWithOrganization(email)!!.organization!!.id)
        // The SAML login left an authenticated session behind the browser's cookie.
        assertEquals(email, browser.get("/api/auth/refresh").json["email"].asText())
    }
}
