/*
 * Raises an error carrying HTTP status 409 for conflicting requests.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class ConflictException(message: String): HttpStatusException(message, HttpStatus.CONFLICT)
