/*
 * Exposes the account endpoints under /api/auth: registration, reloading the current user's
 * details, checking whether an email's domain maps to an organization, and a two-step password
 * reset. Registration creates the user and sends a verification email, then returns freshly loaded
 * details with status 201. A reset first creates a token for a user and later consumes it with the
 * new password. Both reset steps refuse users whose organization has SAML enabled and raise a
 * conflict instead.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.hasSamlEnabled
import io.ralraro.insights.backend.internal.models.dtos.request.RegisterRequest
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.Auth")
@RequestMapping("/api/auth")
class AuthController(
    private val userDetailsService: UserDetailsService,
    private val userService: UserService,
    private val organizationService: OrganizationService,
    private val passwordResetService: PasswordResetTokenService,
) {

    @PostMapping("/register")
    fun register(@RequestBody request: RegisterRequest): ResponseEntity<InsightsUserDetails> {
        // A duplicate email is rejected before anything is created or sent.
        userService.findUserByEmail(request.email)?.let { _ ->
            throw ConflictException("Email ${request.email} is already registered")
        }

        userService.createUser(request.email, request.password)

        userService.sendRegistrationEmail(request.email)
        // Details are read back through the UserDetailsService, giving the same shape refresh
        // returns; the cast throws if that service yields another type.
        val details = userDetailsService.loadUserByUsername(request.email) as InsightsUserDetails
        return ResponseEntity.status(HttpStatus.CREATED).body(details)
    }

    @GetMapping("/refresh")
    fun refresh(authentication: Authentication?): ResponseEntity<InsightsUserDetails> {
        // A principal of any other type fails the safe cast and is treated as unauthenticated.
        // Reloading by email reflects changes made since login.
        val user = authentication?.principal as? InsightsUserDetails ?: throw UnauthorizedException("User is not authenticated")
        val details = userDetailsService.loadUserByUsername(user.email) as InsightsUserDetails

        return ResponseEntity.ok().body(details)
    }

    @PostMapping("/check-email")
    fun checkEmail(@RequestBody body: Map<String, String>): ResponseEntity<Any> {
        val email = body["email"] ?: return ResponseEntity.badRequest().body(mapOf("message" to "Email required"))
        // The domain is everything after the first "@". With no "@", substringAfter returns the
        // whole input, so "alice" is looked up as "alice".
        val domain = email.substringAfter("@")
        return try {
            val org = organizationService.getOrganizationByEmailDomain(domain)
            ResponseEntity.ok(
                mapOf(
                    "redirectUrl" to "/saml2/authenticate/${org.id}",
                    "email" to email
                )
            )
        } catch (e: NotFoundException) {
            // No matching organization is not an error: the reply is still 200, with a null
            // redirectUrl.
            ResponseEntity.ok(
                mapOf(
                    "redirectUrl" to null,
                    "email" to email
                )
            )
        } catch (e: Exception) {
            // Any other failure becomes a 400 carrying the exception message, which may be null.
            ResponseEntity.badRequest().body(mapOf("message" to e.message))
        }
    }

    @PostMapping("/send-password-reset-email")
    fun sendPasswordResetEmail(@RequestBody request: PasswordResetEmailRequest): ResponseEntity<Map<String, String>> {
        val user = userService.getUserByEmail(request.email)

        if(user.organization.hasSamlEnabled()) {
            throw ConflictException("Password reset is not available for SSO users")
        }

        // The reply is 202 Accepted once the token is created; the sending itself happens inside
        // the token service.
        passwordResetService.createResetToken(user)
        return ResponseEntity.accepted().body(mapOf("status" to "Password reset email sent"))
    }

    @PostMapping("/password-reset")
    fun resetPassword(@RequestBody body: PasswordResetBody): ResponseEntity<Map<String, String>> {
        val resetToken = passwordResetService.getResetToken(body.token)

        if(resetToken.user.organization.hasSamlEnabled()) {
            throw ConflictException("Password reset is not available for SSO users")
        }

        userService.resetPassword(resetToken.user, body.password, body.confirmPassword)
        // The token is marked used only after resetPassword returns, so a reset that throws, such
        // as on mismatched passwords, leaves the token usable.
        passwordResetService.markUsed(resetToken)
        return ResponseEntity.accepted().body(mapOf("status" to "Password was reset"))
    }

}
