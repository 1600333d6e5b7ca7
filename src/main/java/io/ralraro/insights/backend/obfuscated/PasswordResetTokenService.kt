/*
 * Issues password-reset tokens with an expiry and publishes a PasswordResetEmailData event for
 * each one. Later calls look up valid tokens, flag tokens as emailed or used, and trigger bulk
 * handling of expired ones. The expected sequence is create, mark emailed, fetch by token value,
 * then mark used.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.joda.time.Duration
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.PasswordResetTokenService")
class PasswordResetTokenService(
    private val tokenRepository: PasswordResetTokenRepository,
    private val eventPublisher: ApplicationEventPublisher
) {

    @Transactional
    fun createResetToken(user: User, tokenValidityDuration: Duration = Duration.standardMinutes(10)): PasswordResetToken {
        // Validity defaults to ten minutes from now, and passing 30 minutes puts the expiry 30
        // minutes ahead.
        val expiryDate = DateTime.now().plus(tokenValidityDuration)
        val resetToken = PasswordResetToken(user = user, expiresAt = expiryDate)
        val saved = tokenRepository.save(resetToken)
        eventPublisher.publishEvent(PasswordResetEmailData(email = user.email, token = resetToken.token, validityDuration = tokenValidityDuration))

        return saved
    }

    @Transactional
    fun markEmailSent(tokenId: String) {
        // findById receives the token, and a missing token makes the call a silent no-op.
        val token = tokenRepository.findById(tokenId).orElse(null) ?: return
        token.emailSent = true
        tokenRepository.save(token)
    }

    fun getResetToken(token: String): PasswordResetToken {
        // A null from findValidResetToken becomes a NotFoundException.
        return tokenRepository.findValidResetToken(token) ?: throw NotFoundException("The token is invalid or has expired!")
    }

    @Transactional
    fun markUsed(token: PasswordResetToken) {
        token.used = true
        tokenRepository.save(token)
    }

    @Transactional
    fun deleteExpiredTokens(): Int {
        // Returns the number of tokens deleted by deleteExpiredResetTokens.
        return tokenRepository.deleteExpiredResetTokens()
    }
}
