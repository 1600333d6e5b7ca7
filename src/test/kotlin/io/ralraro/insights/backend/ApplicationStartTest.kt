/*
 * Boots the whole application on a random port and checks that the runtime-config endpoint answers
 * 200. The body check is a plain substring match on the raw JSON, so any value under
 * googleTagManagerToken passes, null included.
 */
package io.ralraro.insights.backend

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpStatus

/** The whole program starts against MariaDB on this machine and answers the dashboard's first call. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationStartTest(@Autowired private val rest: TestRestTemplate) {

    @Test
    fun `runtime config answers`() {
        val response = rest.getForEntity("/api/runtime-config", String::class.java)
        assertEquals(HttpStatus.OK, response.statusCode)
        assertTrue(response.body!!.contains("googleTagManagerToken"))
    }
}
