/*
 * Persists a one-time invitation for a user to join an organization. Each invitation is keyed by a
 * random UUID string and by default expires one hour after the object is built. The emailSent and
 * used flags both start false and are only stored here; toDTO exposes the token together with the
 * inviter's email and the organization name.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.invite.InviteTokenDTO
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID
import org.joda.time.DateTime

@Entity
@Table(name = "org_invite_token")
data class OrganizationInviteToken(
    @Id @Column(name = "token") var token: String = UUID.randomUUID().toString(),
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "user_id") var user: User,
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "org_id") var organization: Organization,
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "invited_by_id") var invitedBy: User,
    @Column(name = "expires_at") var expiresAt: DateTime = DateTime.now().plusHours(1),
    @Column(name = "email_sent") var emailSent: Boolean = false,
    @Column(name = "used") var used: Boolean = false,
) {
    fun toDTO(): InviteTokenDTO {
        // Reads both lazily fetched associations, so they must be loadable when this runs.
        return InviteTokenDTO(token, invitedBy.email, organization.name)
    }
}
