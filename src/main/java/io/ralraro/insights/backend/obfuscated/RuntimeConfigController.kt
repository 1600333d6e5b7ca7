/*
 * Returns runtime settings read from configuration as a JSON map, with a Cache-Control header so
 * that clients and shared caches can reuse the response.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.CacheControl
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import java.util.concurrent.TimeUnit

@RestController
@Qualifier("ralraro.GlobalConfigController")
class RuntimeConfigController(
    @param:Value("\${app.google-tag-manager-token:}") private val googleTagManagerToken: String,
    @param:Value("\${app.runtime-config.cache-seconds:3600}") private val cacheSeconds: Long,
    private val objectMapper: ObjectMapper,
) {
    @GetMapping(value = ["/api/runtime-config"])
    fun getRuntimeConfig(): ResponseEntity<Map<String, String>> {
        val body = mapOf("googleTagManagerToken" to googleTagManagerToken)
        // cachePublic lets shared caches store the response too; with the default of 3600 the
        // header reads max-age=3600, public, so a changed token may take up to an hour to reach
        // clients already holding the response.
        val cacheControl = CacheControl.maxAge(cacheSeconds, TimeUnit.SECONDS).cachePublic()

        return ResponseEntity
            .ok()
            .cacheControl(cacheControl)
            .body(body)
    }
}
