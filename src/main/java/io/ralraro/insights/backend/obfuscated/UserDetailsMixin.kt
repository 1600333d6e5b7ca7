/*
 * Jackson mix-in that lets the session store write InsightsUserDetails and read it back. The
 * security modules only accept classes on their allow list or classes given a mix-in, and type
 * each value with an "@class" property. The UserDetails getters without a constructor parameter
 * (username, enabled and the account flags) are written but skipped when reading.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true)
abstract class UserDetailsMixin
