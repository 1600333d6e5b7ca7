/*
 * Reads OrgLicenseConfig rows keyed by Long. Its one query returns configs whose endDate is
 * strictly after now, so a config ending exactly at now is left out.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrgLicenseConfigRepository")
interface OrgLicenseConfigRepository : CrudRepository<OrgLicenseConfig, Long> {
    @Query(
        """
        SELECT olc FROM OrgLicenseConfig olc      
        WHERE olc.endDate > :now
    """
    )
    fun findActiveConfigs(@Param("now") now: DateTime): List<OrgLicenseConfig>
}
