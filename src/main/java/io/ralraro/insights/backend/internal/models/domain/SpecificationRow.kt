/*
 * Describes one specification record, read as a JPA entity and also built straight from native
 * query rows through a named constructor mapping.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.ColumnResult
import jakarta.persistence.ConstructorResult
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.SqlResultSetMapping

@Entity
@SqlResultSetMapping(name = "SpecificationRowMapping", classes = arrayOf(
    ConstructorResult(targetClass = SpecificationRow::class, columns = arrayOf(
        ColumnResult(name = "id", type = Long::class),
        ColumnResult(name = "spec_id", type = String::class),
        ColumnResult(name = "spec_repo_url", type = String::class),
        ColumnResult(name = "spec_path", type = String::class),
        ColumnResult(name = "spec_branch", type = String::class),
        ColumnResult(name = "spec_type", type = String::class)
    ))
))
data class SpecificationRow(
    @Id val id: Long = 0,
    val specId: String = "",
    val repoUrl: String? = "",
    val path: String = "",
    val branch: String? = "",
    val type: String = ""
)
