/*
 * Stores password reset tokens keyed by a String and offers two time-based queries: one finds a
 * usable token, the other purges unusable ones. Both default now to DateTime.now(). A token
 * expiring exactly at now is valid to the lookup and is not deleted, because the lookup uses >=
 * and the delete uses <.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Qualifier("ralraro.PasswordResetTokenRepository")
interface PasswordResetTokenRepository : CrudRepository<PasswordResetToken, String> {
    /**
     * Returns null when the token is absent, already used or past expiresAt.
     */
    @Query("""
                SELECT t FROM
                    PasswordResetToken t
                WHERE
                    t.token = :token AND
                    t.used = false AND
                    t.expiresAt >= :now
                """)
    fun findValidResetToken(@Param("token") token: String, @Param("now") now: DateTime = DateTime.now()): PasswordResetToken?

    @Modifying
    @Transactional
    @Query("""
                DELETE FROM PasswordResetToken t
                WHERE
                    t.used = true OR
                    t.expiresAt < :now
                """)
    fun deleteExpiredResetTokens(@Param("now") now: DateTime = DateTime.now()): Int
}
