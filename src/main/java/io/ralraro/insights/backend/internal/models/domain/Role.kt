/*
 * The three roles a user record can carry.
 */
package io.ralraro.insights.backend.internal.models.domain

enum class Role {
    USER,
    ORG_ADMIN,
    SUPER_ADMIN,
}
