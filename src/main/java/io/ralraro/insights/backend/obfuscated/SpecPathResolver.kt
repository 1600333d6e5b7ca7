/*
 * Contract for turning a specification into a location string, with shared helpers for the URL and
 * local-path forms.
 */
package io.ralraro.insights.backend.obfuscated

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Paths

interface SpecPathResolver<T> {
    fun resolve(spec: T): String

    fun resolveUrl(url: String, specPath: String): String {
        val baseUrl = if (url.endsWith("/")) url else "$url/"
        return resolveUri(baseUrl, specPath)
    }

    fun resolveUri(base: String, specPath: String): String {
        val baseUri = URI(base)
        return baseUri.resolve(specPath.encode()).toString()
    }

    fun resolveLocalPath(repoId: String, configPath: String, specPath: String): String {
        val baseDirectory = Paths.get(System.getProperty("user.dir"))
        val configFile = Paths.get(configPath)
        val specFile = configFile.resolveSibling(specPath)
        // specPath is resolved against the config file's directory (the repository root for a
        // config at the root), then made relative to user.dir. For example, "svc/ralraro.yaml" with "api.yaml" becomes repo1 followed by
        // the encoded "svc/api.yaml".
        return "$repoId:" + baseDirectory.relativize(specFile.toAbsolutePath()).toString().encode()
    }
}

/**
 * Percent-encodes each segment of a slash-separated path so it can be resolved as a URI, keeping the
 * separators: "specs/my api.yaml" becomes "specs/my%20api.yaml".
 */
private fun String.encode(): String =
    split("/").joinToString("/") { URLEncoder.encode(it, StandardCharsets.UTF_8).replace("+", "%20") }
