/*
 * Raises an error carrying HTTP status 401 for unauthenticated requests.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class UnauthorizedException(message: String): HttpStatusException(message, HttpStatus.UNAUTHORIZED)
