/*
 * Spring MVC argument resolver that builds OrgDataRequest from the orgId, startDate, endDate and
 * branch query parameters. It checks that the parameters are present, then parses them as ISO
 * dates, then applies the range rules. Every message is collected and thrown in one
 * BadRequestException, joined by "; ", so only a fully valid request reaches the constructor.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.OrgDataRequest
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.MethodParameter
import org.springframework.stereotype.Component
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

@Component
@Qualifier("ralraro.OrgDataRequestResolver")
class OrgDataRequestResolver : HandlerMethodArgumentResolver {

    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return parameter.parameterType == OrgDataRequest::class.java
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): Any {
        val errors = mutableListOf<String>()

        val orgId = webRequest.getParameter("orgId")
        // branch is optional and stays null when absent.
        val branch = webRequest.getParameter("branch")
        val startDateStr = webRequest.getParameter("startDate")
        val endDateStr = webRequest.getParameter("endDate")

        if (orgId.isNullOrBlank()) {
            errors.add("Query parameter orgId is required")
        }

        if (startDateStr.isNullOrBlank()) {
            errors.add("Query parameter startDate is required")
        }

        if (endDateStr.isNullOrBlank()) {
            errors.add("Query parameter endDate is required")
        }

        // Each date is parsed only when present, so a missing value reports one message and not a
        // parse failure as well.
        val startDate = if (!startDateStr.isNullOrBlank()) {
            try {
                ZonedDateTime.parse(startDateStr)
            } catch (e: DateTimeParseException) {
                errors.add("startDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
                null
            }
        } else null

        val endDate = if (!endDateStr.isNullOrBlank()) {
            try {
                ZonedDateTime.parse(endDateStr)
            } catch (e: DateTimeParseException) {
                errors.add("endDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
                null
            }
        } else null

        // Validate startDate must be before endDate
        if (startDate != null && endDate != null) {
            // Equal timestamps fail this check, so the range must run strictly forward.
            if (!startDate.isBefore(endDate)) {
                errors.add("endDate must be after startDate")
            }

            // Validate at most 90 days between dates
            val daysBetween = ChronoUnit.DAYS.between(
                startDate.toInstant(),
                endDate.toInstant()
            )
            // DAYS.between counts whole 24-hour periods between the instants and truncates. From
            // 2025-01-01T00:00Z, an end of 2025-04-01T12:00Z gives 90 and passes, while
            // 2025-04-02T00:00Z gives 91 and fails. A reversed range gives a negative count, so
            // only the ordering message appears.
            if (daysBetween > 90) {
                errors.add("Date range cannot exceed 90 days")
            }
        }

        if (errors.isNotEmpty()) {
            throw BadRequestException(errors.joinToString("; "))
        }

        // The !! assertions hold because no errors means orgId is non-blank and both dates parsed.
        return OrgDataRequest(
            orgId!!,
            startDate!!,
            endDate!!,
            branch
        )
    }
}
