/*
 * Creates, looks up and updates organization invite tokens. Each new token is saved through the
 * repository, and an InvitationEmailData event is then published for it. A token's expiry is set
 * from the current time when it is created. Later calls flag the token as emailed or used, and
 * deleteExpiredTokens is invoked in bulk.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.joda.time.Duration
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.OrgInviteTokenService")
class OrganizationInviteTokenService(
    private val inviteTokenRepository: OrgInviteTokenRepository,
    private val eventPublisher: ApplicationEventPublisher
) {

    @Transactional
    fun createInviteToken(invitedUser: User, organization: Organization, invitedBy: User, tokenValidityDuration: Duration = Duration.standardMinutes(10)): OrganizationInviteToken {
        // Expiry is the current time plus the validity, so with the 10-minute default a token
        // created at 12:00 expires at 12:10.
        val expiryDate = DateTime.now().plus(tokenValidityDuration)
        val inviteToken = OrganizationInviteToken(
            user = invitedUser,
            organization = organization,
            invitedBy = invitedBy,
            expiresAt = expiryDate
        )

        val saved = inviteTokenRepository.save(inviteToken)
        // The event is published inside the same transaction after the save. It carries the token
        // value twice, as tokenId and token, along with the validity duration used for the
        // expiry.
        eventPublisher.publishEvent(InvitationEmailData(
            tokenId = inviteToken.token,
            email = invitedUser.email,
            organizationName = organization.name,
            token = inviteToken.token,
            invitedBy = invitedBy.email,
            validityDuration = tokenValidityDuration
        ))

        return saved
    }

    @Transactional
    fun markEmailSent(tokenId: String) {
        // The token is the row's id; when nothing matches the method returns quietly without
        // saving.
        val token = inviteTokenRepository.findById(tokenId).orElse(null) ?: return
        token.emailSent = true
        inviteTokenRepository.save(token)
    }

    fun getInviteToken(token: String): OrganizationInviteToken {
        // Only a token returned by findValidToken is accepted, and a null result becomes a
        // NotFoundException.
        return inviteTokenRepository.findValidToken(token) ?: throw NotFoundException("Token not found")
    }

    @Transactional
    fun markUsed(token: OrganizationInviteToken) {
        token.used = true
        inviteTokenRepository.save(token)
    }

    @Transactional
    fun deleteExpiredTokens(): Int {
        // Returns the number of tokens deleted.
        return inviteTokenRepository.deleteExpiredTokens()
    }
}
