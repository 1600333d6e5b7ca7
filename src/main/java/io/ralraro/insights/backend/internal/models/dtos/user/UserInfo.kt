/*
 * A user's id, email and role as returned to clients.
 */
package io.ralraro.insights.backend.internal.models.dtos.user

import io.ralraro.insights.backend.internal.models.domain.Role

data class UserInfo(val userId: String, val email: String, val role: Role)
