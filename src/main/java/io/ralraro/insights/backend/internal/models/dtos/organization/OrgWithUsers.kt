/*
 * Groups an organization's id, name, SSO flag, creator and member list into one value.
 */
package io.ralraro.insights.backend.internal.models.dtos.organization

import io.ralraro.insights.backend.internal.models.dtos.user.UserInfo

data class OrgWithUsers(
    val id: String,
    val name: String,
    val createdBy: UserInfo,
    val ssoEnabled: Boolean,
    val users: List<UserInfo>
)
