/*
 * Serves invite links: a lookup by token returns the invite as a DTO, and accepting an invite sets
 * the invited user's password and then marks the token used. Both endpoints resolve the token
 * through the same invite service call.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.invite.InviteTokenDTO
import org.springframework.http.ResponseEntity
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
class InviteController(
    val inviteService: OrganizationInviteTokenService,
    val userService: UserService
) {
    @GetMapping("/api/invite/{token}")
    fun getInvite(@P("token") @PathVariable("token") token: String): ResponseEntity<InviteTokenDTO> {
        return ResponseEntity.ok(inviteService.getInviteToken(token).toDTO())
    }

    @PostMapping("/api/invite/accept/{token}")
    fun acceptInvite(
        @P("token") @PathVariable("token") token: String,
        @P("request") @RequestBody request: PasswordConfirmation,
    ): ResponseEntity<*> {
        // markUsed runs only after resetPassword returns, so an exception from the password reset
        // leaves the token unmarked.
        val inviteToken = inviteService.getInviteToken(token)
        inviteToken.user.let {
            userService.resetPassword(it, request.password, request.confirmPassword)
        }
        inviteService.markUsed(inviteToken)
        // Success carries an empty JSON object.
        return ResponseEntity.ok(mapOf<String, Any>())
    }
}
