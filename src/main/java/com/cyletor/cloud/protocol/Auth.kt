/*
 * Derives member ids from public keys and mints random group ids. Both are 32 lowercase hex
 * characters, and the same key bytes always give the same id.
 */
package com.cyletor.cloud.protocol

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat

/** Signs bytes, returning a DER-encoded ECDSA signature. */
fun interface DerSigner {
    fun sign(data: ByteArray): ByteArray
}

object Auth {
    private val random = SecureRandom()

    /** A member's id: the first 16 bytes of the SHA-256 of its public key, in hex. */
    fun keyId(publicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(16).let(HexFormat.of()::formatHex)

    /** A fresh random group id (16 bytes, hex). */
    fun newGroupId(): String = HexFormat.of().formatHex(ByteArray(16).also(random::nextBytes))
}
