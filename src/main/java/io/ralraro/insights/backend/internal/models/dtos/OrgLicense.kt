/*
 * Pairs an organization with its licence config, which may be null.
 */
package io.ralraro.insights.backend.internal.models.dtos

import io.ralraro.insights.backend.internal.models.dtos.license.LicenseConfigDTO
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo

data class OrgLicense(
    val organization: OrgInfo,
    val config: LicenseConfigDTO?,
)
