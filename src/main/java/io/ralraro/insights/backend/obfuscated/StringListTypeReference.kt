/*
 * Carries the full List<String> type so Jackson keeps the element type when reading JSON.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.core.type.TypeReference

class StringListTypeReference() : TypeReference<List<String>>()
