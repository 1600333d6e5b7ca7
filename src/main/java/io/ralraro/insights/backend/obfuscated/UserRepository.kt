/*
 * Spring Data JPA repository for User keyed by a String id. It offers JPQL lookups by email and
 * bulk updates for login time and organisation membership.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import jakarta.transaction.Transactional
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.UserRepository")
interface UserRepository : CrudRepository<User, String> {
    @Query("SELECT u FROM User u WHERE u.email = :email")
    fun findByEmail(
        @Param("email") email: String,
    ): User?

    @Query(
        """
        select distinct u from User u
        left join fetch u.organization
        where u.email = :email
    """,
    )
    /**
     * The left fetch join loads the organisation in the same query and still returns users who
     * have none. distinct collapses duplicate rows produced by the join.
     */
    fun findByEmailWithOrganization(
        @Param("email") email: String,
    ): User?

    @Modifying
    @Query("update User u set u.lastLoginAt = :now where u.email = :email")
    fun updateLastLoginAt(
        @Param("email") email: String,
        @Param("now") now: DateTime = DateTime.now(),
    )

    /**
     * The persistence context is flushed before this bulk update and cleared after it, so users
     * already loaded do not keep showing the old organisation. Only users still in org are
     * changed, and the count of updated rows is returned.
     */
    @Transactional
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update User u set u.organization = null where u.organization = :org and u.id in :userIds")
    fun clearOrganization(
        @Param("org") org: Organization,
        @Param("userIds") userIds: List<String>,
    ): Int
}
