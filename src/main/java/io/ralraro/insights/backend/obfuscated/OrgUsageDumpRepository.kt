/*
 * Plain CRUD access to OrgUsageDump rows keyed by Long, with no custom queries; all behaviour
 * comes from CrudRepository.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrgUsageDumpRepository")
interface OrgUsageDumpRepository : CrudRepository<OrgUsageDump, Long>
