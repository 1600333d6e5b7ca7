/*
 * Raises an error carrying HTTP status 422 for semantically invalid input.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class UnprocessableEntityException(message: String): HttpStatusException(message, HttpStatus.UNPROCESSABLE_ENTITY)
