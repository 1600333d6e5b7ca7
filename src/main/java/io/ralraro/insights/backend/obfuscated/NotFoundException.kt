/*
 * Raises an error carrying HTTP status 404 when something is missing.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class NotFoundException(message: String): HttpStatusException(message, HttpStatus.NOT_FOUND)
