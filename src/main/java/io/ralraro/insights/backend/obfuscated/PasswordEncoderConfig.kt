/*
 * Supplies a BCryptPasswordEncoder with its default strength as the application's PasswordEncoder
 * for hashing and checking passwords.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.context.annotation.Bean
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service

@Service
class PasswordEncoderConfig {
    @Bean
    fun passwordEncoder(): PasswordEncoder {
        return BCryptPasswordEncoder()
    }
}
