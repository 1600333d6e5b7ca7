/*
 * Raises an error carrying HTTP status 405 for an unsupported method.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class MethodNotAllowedException(message: String) : HttpStatusException(message, HttpStatus.METHOD_NOT_ALLOWED)
