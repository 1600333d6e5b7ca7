/*
 * Raises an error carrying HTTP status 402, meaning payment required.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class PaymentRequiredException(message: String) : HttpStatusException(message, HttpStatus.PAYMENT_REQUIRED)
