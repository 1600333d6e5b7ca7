/*
 * Spring Data queries over LicenseCode rows, where null or set usedAt and expiredAt mark a code as
 * unused, used or expired. expireUnusedCodes stamps expiredAt on every unused, unexpired code
 * created before expiryTime. Its now parameter defaults to the time of the call, and codes already
 * used or expired keep their values. findByCodeUserAndOrganization ignores both timestamps.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.LicenseCodeRepository")
interface LicenseCodeRepository : CrudRepository<LicenseCode, Long> {
    /**
     * Matches a code that has been used but not expired; a code with both timestamps set matches
     * neither this nor findUnusedByCode.
     */
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.usedAt IS NOT NULL AND lc.expiredAt IS NULL")
    fun findUsedByCode(@Param("code") code: String): LicenseCode?
    
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.user = :user")
    fun findByUser(@Param("user") user: User): List<LicenseCode>
    
    /**
     * Only codes never used and not expired match, which is the state expireUnusedCodes moves
     * codes out of.
     */
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.usedAt IS NULL AND lc.expiredAt IS NULL")
    fun findUnusedByCode(@Param("code") code: String): LicenseCode?
    
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.user = :user AND lc.organization = :organization")
    fun findByCodeUserAndOrganization(
        @Param("code") code: String, 
        @Param("user") user: User, 
        @Param("organization") organization: Organization
    ): LicenseCode?
    
    @Modifying
    @Query("UPDATE LicenseCode lc SET lc.expiredAt = :now WHERE lc.usedAt IS NULL AND lc.createdAt < :expiryTime AND lc.expiredAt IS NULL")
    fun expireUnusedCodes(
        @Param("expiryTime") expiryTime: DateTime,
        @Param("now") now: DateTime = DateTime.now()
    )
}
