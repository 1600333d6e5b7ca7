/*
 * A Spring service that returns RalraroProtocol.getAllProtocolsMap directly.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.license.core.RalraroProtocol
import org.springframework.stereotype.Service

@Service
class ProtocolService {
    fun getAllProtocols(): Map<String, String> {
        return RalraroProtocol.getAllProtocolsMap()
    }
}
