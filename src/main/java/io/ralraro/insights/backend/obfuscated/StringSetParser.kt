/*
 * Normalizes loose string input into a sorted set. For example, parseSortedSet("B, a", "a,,")
 * yields [a, b]. Both public entry points only wrap their arguments and pass them to toSortedSet,
 * so all three share one set of rules.
 */
package io.ralraro.insights.backend.obfuscated

import java.util.SortedSet

object StringSetParser {
    @JvmStatic
    fun parseSortedSet(vararg values: String): SortedSet<String> = toSortedSet(values.asIterable())

    // Splits comma-separated values, trims and lowercases them, and drops empty entries
    @JvmStatic
    fun toSortedSet(values: Iterable<String>): SortedSet<String> {
        return values.asSequence()
            .flatMap(::splitOnComma)
            .map(::normalize)
            .filter { it.isNotEmpty() }
            .toSortedSet()
    }

    @JvmStatic
    fun parseSingleValue(value: String): SortedSet<String> = toSortedSet(listOf(value))

    private fun splitOnComma(value: String) = value.split(",").asSequence()

    private fun normalize(value: String) = value.trim().lowercase()
}
