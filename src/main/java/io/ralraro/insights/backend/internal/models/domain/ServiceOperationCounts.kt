/*
 * Holds, for one id, how many operations are tested and how many are stubbed, filled from native
 * SQL result rows through the result-set mapping it declares.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.ColumnResult
import jakarta.persistence.ConstructorResult
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.SqlResultSetMapping

/**
 * The three ColumnResult entries are passed to the constructor in order, so their order and types
 * must match its parameters, and any query using this mapping must return columns with exactly
 * these names.
 */
@Entity
@SqlResultSetMapping(
    name = "ServiceOperationCountsMapping",
    classes = [
        ConstructorResult(
            targetClass = ServiceOperationCounts::class,
            columns = [
                ColumnResult(name = "id", type = Long::class),
                ColumnResult(name = "tested_operations_count", type = Int::class),
                ColumnResult(name = "stubbed_operations_count", type = Int::class)
            ]
        )
    ]
)
class ServiceOperationCounts(
    @Id private val id: Long = 0,
    val testedOperationsCount: Int,
    val stubbedOperationsCount: Int
)
