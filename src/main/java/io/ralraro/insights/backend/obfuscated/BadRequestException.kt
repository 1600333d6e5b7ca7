/*
 * Signals a rejected request by tagging the exception with HTTP status 400.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class BadRequestException(message: String) : HttpStatusException(message, HttpStatus.BAD_REQUEST)
