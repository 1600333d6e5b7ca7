/*
 * Writes an ErrorResponse to a servlet response as a JSON body, copying its status onto the
 * response.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse

import jakarta.servlet.http.HttpServletResponse

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.ErrorResponseService")
class ErrorResponseWriter(private val objectMapper: ObjectMapper)
{
    fun writeErrorResponse(response: HttpServletResponse, errorResponse: ErrorResponse) {
        // Status and content type are set before the writer is obtained and written to, because
        // headers cannot change once the body is committed.
        response.status = errorResponse.status
        response.contentType = "application/json"

        val writer = response.writer
        objectMapper.writeValue(writer, errorResponse)
    }

}
