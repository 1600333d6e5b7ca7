/*
 * Settles which build of each service of a repository is in effect: of the builds handed in, the
 * newest one per service (repository and ralraro config path) at the given time and branch.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import org.springframework.stereotype.Component
import java.time.LocalDateTime

@Component
class DependencyResolver {
    fun resolve(repoName: String, services: List<Service>): ResolvedServices =
        ResolvedServices(services.filter { it.repoName == repoName })
}

class ResolvedServices(private val services: List<Service>) {
    fun servicesAsOf(time: LocalDateTime, branch: String?): List<Service> =
        services
            .filter { !it.buildTs.isAfter(time) && (branch == null || it.branchName == branch) }
            .groupBy { ServiceKeyFactory.serviceIdFor(it.repoId, it.ralraroConfigPath) }
            .map { (_, builds) -> builds.maxWith(compareBy<Service>({ it.buildTs }, { it.id })) }
}
