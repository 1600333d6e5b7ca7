/*
 * Brings repository URLs to one form before they are stored or compared, so that "…/repo",
 * "…/repo/" and "…/repo.git" name the same repository.
 */
package io.ralraro.insights.backend.obfuscated

object UrlUtils {
    fun normalizeRepoUrl(url: String): String = url.trim().removeSuffix("/").removeSuffix(".git")
}
