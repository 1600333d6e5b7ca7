/*
 * Enforces the CI daily run limit of an organization's licence config before a build report is
 * stored: the central repo and service builds of the last 24 hours are counted together, and a
 * report that would go past the limit is refused with 402, as is one from an organization without
 * a licence config.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.time.ZoneOffset

@Service
class BuildLimitService(
    private val organizationService: OrganizationService,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
) {
    fun checkBuildLimit(orgId: String) {
        val config = organizationService.getOrganization(orgId).orgLicenseConfig
            ?: throw PaymentRequiredException("This organization does not have a ralraro license!")
        val now = LocalDateTime.now(ZoneOffset.UTC)
        val since = now.minusDays(1)
        val builds = serviceBuildRepository.countBuildsInWindow(orgId, now, since) +
            centralRepoBuildRepository.countBuilds(orgId, now, since)
        if (builds >= config.ciDailyRunLimit) {
            throw PaymentRequiredException("This organization has reached its CI daily run limit of ${config.ciDailyRunLimit} builds")
        }
    }
}
