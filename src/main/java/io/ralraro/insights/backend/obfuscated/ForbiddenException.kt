/*
 * Raises an error carrying HTTP status 403 for a refused action.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class ForbiddenException(message: String): HttpStatusException(message, HttpStatus.FORBIDDEN)
