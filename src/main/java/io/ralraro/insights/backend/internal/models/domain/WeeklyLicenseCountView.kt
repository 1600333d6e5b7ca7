package io.ralraro.insights.backend.internal.models.domain

/**
 * Projection of the weekly licence counts query, one row per YEARWEEK with at least one licence.
 */
interface WeeklyLicenseCountView {
    fun getYearWeek(): Int
    fun getCount(): Long
}
