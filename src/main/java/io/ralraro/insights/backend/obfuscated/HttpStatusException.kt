/*
 * Base for exceptions that pair a message with an HTTP status value.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

abstract class HttpStatusException(message: String, val status: HttpStatus): Exception(message)
