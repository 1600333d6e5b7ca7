/*
 * Spring MVC argument resolver that builds LatestOrgDataRequest from the orgId, endDate and branch
 * query parameters. supportsParameter matches only that exact type. resolveArgument gathers every
 * validation message before throwing one BadRequestException, so the caller sees all problems at
 * once.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.LatestOrgDataRequest
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.MethodParameter
import org.springframework.stereotype.Component
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

@Component
@Qualifier("ralraro.LatestOrgDataRequestResolver")
class LatestOrgDataRequestResolver : HandlerMethodArgumentResolver {

    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return parameter.parameterType == LatestOrgDataRequest::class.java
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): Any {
        val errors = mutableListOf<String>()

        val orgId = webRequest.getParameter("orgId")
        // branch is optional and passes through as null when absent.
        val branch = webRequest.getParameter("branch")
        val endDateStr = webRequest.getParameter("endDate")

        if (orgId.isNullOrBlank()) {
            errors.add("Query parameter orgId is required")
        }

        if (endDateStr.isNullOrBlank()) {
            errors.add("Query parameter endDate is required")
        }

        // Parsing runs only for a non-blank value, so a missing endDate yields just the required
        // message. ZonedDateTime needs an offset or zone: "2025-01-07" fails, while
        // "2025-01-07T10:06:16Z" parses.
        val endDate = if (!endDateStr.isNullOrBlank()) {
            try {
                ZonedDateTime.parse(endDateStr)
            } catch (e: DateTimeParseException) {
                errors.add("endDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
                null
            }
        } else null

        if (errors.isNotEmpty()) {
            throw BadRequestException(errors.joinToString("; "))
        }

        // The !! assertions hold because an empty error list means orgId is non-blank and endDate
        // parsed.
        return LatestOrgDataRequest(
            orgId!!,
            endDate!!,
            branch
        )
    }
}
