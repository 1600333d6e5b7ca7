/*
 * Stores organization invite tokens keyed by a String and offers two time-based queries: one finds
 * a usable token, the other purges unusable ones. Both default now to DateTime.now(). A token
 * expiring exactly at now is valid to the lookup and is not deleted, since the lookup uses >= and
 * the delete uses <.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Qualifier("ralraro.OrgInviteTokenRepository")
interface OrgInviteTokenRepository : CrudRepository<OrganizationInviteToken, String> {
    /**
     * Returns null when the token is absent, already used or expired.
     */
    @Query("""
                SELECT t FROM 
                    OrganizationInviteToken t 
                WHERE 
                    t.token = :token AND 
                    t.used = false AND 
                    t.expiresAt >= :now
                """)
    fun findValidToken(@Param("token") token: String, @Param("now") now: DateTime = DateTime.now()): OrganizationInviteToken?

    @Modifying
    @Transactional
    @Query("""
                DELETE FROM OrganizationInviteToken t 
                WHERE 
                    t.used = true OR
                    t.expiresAt < :now
                """)
    fun deleteExpiredTokens(@Param("now") now: DateTime = DateTime.now()): Int
}
