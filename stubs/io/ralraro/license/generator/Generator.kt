/*
 * Stand-in for the maker's licence generator, which is served nowhere. It signs a licence payload
 * with the JDK (SHA256withRSA) using the RSA private key read from a PKCS#8 PEM text, and encodes
 * the licence as base64(payload) + "." + base64(signature).
 */
package io.ralraro.license.generator

import io.ralraro.license.core.LicenseV3
import java.security.KeyFactory
import java.security.KeyPair
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

fun keyPair(privateKeyPEM: String): KeyPair {
    val der = Base64.getMimeDecoder().decode(
        privateKeyPEM.lines().filterNot { it.startsWith("-----") }.joinToString("")
    )
    val keyFactory = KeyFactory.getInstance("RSA")
    val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
    val publicKey = keyFactory.generatePublic(RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent))
    return KeyPair(publicKey, privateKey)
}

class Generator(private val keyPair: KeyPair) {
    fun generate(license: LicenseV3): String {
        val payload = license.toPayload().toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private)
            update(payload)
            sign()
        }
        val encoder = Base64.getEncoder()
        return encoder.encodeToString(payload) + "." + encoder.encodeToString(signature)
    }
}
