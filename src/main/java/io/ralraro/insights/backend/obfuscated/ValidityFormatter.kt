/*
 * Turns a token's validity duration into the words shown in the invitation and password-reset
 * emails. Joda's English word-based period format prints the duration normalized to standard
 * units, so ten minutes reads "10 minutes" and 24 hours reads "1 day".
 */
package io.ralraro.insights.backend.obfuscated

import org.joda.time.Duration
import org.joda.time.format.PeriodFormat
import java.util.Locale

object ValidityFormatter {
    fun formatDuration(duration: Duration): String =
        PeriodFormat.wordBased(Locale.ENGLISH).print(duration.toPeriod().normalizedStandard())
}
