/*
 * Gives a service specification's location. When specRepoUrl is set, this is a URL under it.
 * Otherwise it is a repoId-prefixed path, relative to the working directory, found beside the file
 * at ralraroConfigPath.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.ServiceSpecPathResolver")
class ServiceSpecPathResolver : SpecPathResolver<ServiceSpecification> {
    fun resolveService(spec: ServiceSpecification): String {
        if (spec.specRepoUrl != null) {
            return resolveUrl(spec.specRepoUrl!!, spec.specPath)
        }

        return resolveLocalPath(spec.service.repoId, spec.service.ralraroConfigPath, spec.specPath)
    }

    override fun resolve(spec: ServiceSpecification): String {
        return resolveService(spec)
    }
}
