/*
 * Manages user accounts: creating them for password registration, SAML onboarding and
 * invitations, looking them up by id or email, setting passwords, recording logins and sending
 * the registration email. Passwords are always stored through the PasswordEncoder. Accounts made
 * without a chosen password (SAML users and invited users) get an encoded random one, so nobody
 * can log in with a password until one is set through an invitation or reset.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.User
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionTemplate
import java.util.UUID

@Service
@Qualifier("ralraro.UserService")
class UserService(
    private val userRepository: UserRepository,
    private val passwordEncoder: PasswordEncoder,
    private val organizationService: OrganizationService,
    private val inviteTokenService: OrganizationInviteTokenService,
    private val mailSender: JavaMailSender,
    transactionManager: PlatformTransactionManager,
    @Value("\${mail.sender-address}") private val senderAddress: String,
    @Value("\${app.public-base-url}") private val publicBaseUrl: String,
) {
    enum class InviteStatus { INVITED, ALREADY_IN_ORG, EMAIL_IN_USE, FAILED }

    private val logger = LoggerFactory.getLogger(javaClass)
    private val transactionTemplate = TransactionTemplate(transactionManager)

    @Transactional
    fun createUser(email: String, password: String): User =
        userRepository.save(User(email = email, password = passwordEncoder.encode(password)))

    /**
     * Creates a user for a first SAML login. The assertion's attributes are only logged; the
     * account keeps the email and an unusable random password.
     */
    @Transactional
    fun createUser(email: String, attributes: Map<String, List<Any>>): User {
        logger.info("Creating user {} from SAML assertion with attributes {}", email, attributes.keys)
        return createUser(email, UUID.randomUUID().toString())
    }

    fun findUserByEmail(email: String): User? = userRepository.findByEmail(email)

    fun getUserByEmail(email: String): User =
        userRepository.findByEmailWithOrganization(email) ?: throw NotFoundException("User not found with email: $email")

    fun findUser(id: String): User =
        userRepository.findById(id).orElseThrow { NotFoundException("User not found with id: $id") }

    fun sendRegistrationEmail(email: String) {
        mailSender.send(SimpleMailMessage().apply {
            setFrom(senderAddress)
            setTo(email)
            setSubject("Ralraro Insights Registration")
            setText("Your Insights account for $email has been registered.\n\nSign in: $publicBaseUrl/dashboard\n")
        })
        logger.info("Sent registration email to {}", email)
    }

    /**
     * Sets a new password, after an invitation or a reset. The two entries must be equal.
     */
    @Transactional
    fun resetPassword(user: User, password: String, confirmPassword: String) {
        if (password != confirmPassword) {
            throw BadRequestException("Passwords do not match")
        }
        user.password = passwordEncoder.encode(password)
        userRepository.save(user)
    }

    @Transactional
    fun updateLastLogin(email: String) {
        userRepository.updateLastLoginAt(email)
    }

    /**
     * Each email is handled in its own transaction, so one failure rolls back only that
     * invitation. An unknown email gets a new user in the organization and an invite token, whose
     * creation queues the invitation email. A user already in this organization is left alone, and
     * a user anywhere else (or in no organization) keeps their account untouched.
     */
    fun inviteUsers(orgId: String, emails: List<String>, invitedBy: User): Map<String, InviteStatus> =
        emails.associateWith { email ->
            try {
                transactionTemplate.execute { inviteUser(orgId, email, invitedBy) }!!
            } catch (e: Exception) {
                logger.error("Failed to invite {} to organization {}: {}", email, orgId, e.message, e)
                InviteStatus.FAILED
            }
        }

    private fun inviteUser(orgId: String, email: String, invitedBy: User): InviteStatus {
        val existingUser = userRepository.findByEmailWithOrganization(email)
        if (existingUser != null) {
            return if (existingUser.organization?.id == orgId) InviteStatus.ALREADY_IN_ORG else InviteStatus.EMAIL_IN_USE
        }
        val organization = organizationService.getOrganization(orgId)
        val invitedUser = organizationService.addUserToOrganization(createUser(email, UUID.randomUUID().toString()), organization)
        inviteTokenService.createInviteToken(invitedUser, organization, invitedBy)
        return InviteStatus.INVITED
    }
}
