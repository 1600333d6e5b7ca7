/*
 * Gives a central-repo specification's location by resolving its specPath against the central repo
 * URL through the shared resolveUrl, which first makes sure the base ends in a slash.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.CentralRepoSpecPathResolver")
class CentralRepoSpecPathResolver : SpecPathResolver<CentralRepoSpecification> {
    override fun resolve(spec: CentralRepoSpecification): String {
        return resolveUrl(spec.centralRepo.repoUrl, spec.specPath)
    }
}
