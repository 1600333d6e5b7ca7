package io.ralraro.insights.backend.internal.models.dtos

import org.springframework.mail.SimpleMailMessage

/**
 * A mail kept as scheduled task data until the mail task sends it.
 */
data class MailMessage(
    val from: String,
    val to: List<String>,
    val subject: String,
    val content: String,
) {
    fun toSimpleMailMessage(): SimpleMailMessage = SimpleMailMessage().also {
        it.from = from
        it.setTo(*to.toTypedArray())
        it.subject = subject
        it.text = content
    }
}
