/*
 * Persists a password reset request for one user, keyed by a random UUID string, expiring one hour
 * after construction by default, with emailSent and used both starting false.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID
import org.joda.time.DateTime

/**
 * Defaults are computed in Kotlin each time an instance is built, not by the database.
 */
@Entity
@Table(name = "password_reset_token")
data class PasswordResetToken(
    @Id @Column(name = "token") var token: String = UUID.randomUUID().toString(),
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "user_id") var user: User,
    @Column(name = "expires_at") var expiresAt: DateTime = DateTime.now().plusHours(1),
    @Column(name = "email_sent") var emailSent: Boolean = false,
    @Column(name = "used") var used: Boolean = false,
)
