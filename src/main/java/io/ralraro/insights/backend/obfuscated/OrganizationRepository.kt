/*
 * Looks up Organization rows keyed by a String id: by exact name, by having a SAML SSO config, by
 * email domain, or as a bare list of ids. The SAML query fetches ssoConfigs eagerly, and DISTINCT
 * stops the join from returning an organization once per config.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrganizationRepository")
interface OrganizationRepository : CrudRepository<Organization, String> {
    /**
     * Name matching is exact and case-sensitive, unlike the email domain lookup.
     */
    @Query("SELECT o FROM Organization o WHERE o.name = :name")
    fun findByName(@Param("name") name: String): Organization?

    @Query("SELECT DISTINCT o FROM Organization o JOIN FETCH o.ssoConfigs sc WHERE TYPE(sc) = SAMLConfig")
    fun findAllWithSamlConfig(): List<Organization>

    /**
     * Compares domains case-insensitively and needs at least one enabled SSO config. DISTINCT
     * collapses configs of one organization, but two organizations with the same domain make the
     * single nullable result throw.
     */
    @Query("""
        SELECT DISTINCT oed.organization 
        FROM 
            OrganizationEmailDomain oed 
        JOIN 
            oed.organization.ssoConfigs sc 
        WHERE lower(oed.domainName) = lower(:domainName) 
            AND sc.enabled = true
    """)
    fun findByEmailDomain(@Param("domainName") domainName: String): Organization?

    /**
     * Writes pending changes now (served by the JPA base repository), so a constraint fails where
     * the caller can catch it rather than at commit.
     */
    fun flush()

    @Query("SELECT o.id FROM Organization o")
    fun findAllIds(): List<String>
}
