/*
 * Coverage states, each carrying its display text, such as "not covered".
 */
package io.ralraro.insights.backend.internal.models.enums

enum class CoverageStatus(val value: String) {
    COVERED("covered"),
    NOT_COVERED("not covered"),
}
