/*
 * Seals and opens group texts and positions with the shared group key. The public functions only
 * build the associated data, a kind line followed by group, sender and message id or seq joined by
 * newlines, and then hand off to seal or open. Opening with any of these changed, or with a
 * damaged envelope, gives null instead of throwing.
 */
package com.cyletor.cloud.protocol

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * End-to-end encryption with the group key: AES-256-GCM, an envelope being
 * Base64 of a random 12-byte IV and the ciphertext. The associated data binds
 * each envelope to its group, its sender and its message id or seq, so a wrong
 * key or an envelope credited to someone else opens to null.
 */
object GroupCrypto {
    private val random = SecureRandom()

    /**
     * 32 random bytes, the AES-256 size that decodeKey insists on.
     */
    fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    /**
     * URL-safe Base64 without padding uses only letters, digits, '-' and '_', which the invite
     * link pattern accepts for its key. 32 bytes give 43 characters.
     */
    fun encodeKey(key: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(key)

    /** The key in [text], or null when it isn't one. */
    fun decodeKey(text: String): ByteArray? =
        runCatching { Base64.getUrlDecoder().decode(text) }.getOrNull()?.takeIf { it.size == 32 }

    /**
     * The associated data is, for example, "text\ng1\nann\nm1". openText rebuilds it from the
     * frame's sender and id, so the frame must carry the same values used here.
     */
    fun sealText(key: ByteArray, groupId: String, senderId: String, messageId: String, text: String): String =
        seal(key, "text\n$groupId\n$senderId\n$messageId", text.toByteArray())

    fun openText(key: ByteArray, groupId: String, frame: MessageFrame): String? =
        open(key, "text\n$groupId\n${frame.fromPersonId}\n${frame.id}", frame.envelope)?.decodeToString()

    fun sealPosition(key: ByteArray, groupId: String, personId: String, seq: Long, p: WirePosition): String =
        seal(key, "position\n$groupId\n$personId\n$seq", Json.encodeToString(WirePosition.serializer(), p).toByteArray())

    /**
     * The associated data takes the envelope's tracker as person id, so the sealing side must have
     * passed that tracker as personId.
     */
    fun openPosition(key: ByteArray, e: PositionEnvelope): WirePosition? =
        open(key, "position\n${e.groupId}\n${e.personId}\n${e.seq}", e.envelope)
            ?.let { Json.decodeFromString(WirePosition.serializer(), it.decodeToString()) }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray, aad: String) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad.toByteArray())
        }

    private fun seal(key: ByteArray, aad: String, plain: ByteArray): String {
        val iv = ByteArray(12).also(random::nextBytes)
        // The envelope is the IV followed by the ciphertext and its 16-byte tag. A 5-byte text
        // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        return Base64.getEncoder().encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, key, iv, aad).doFinal(plain))
    }

    private fun open(key: ByteArray, aad: String, envelope: String): ByteArray? = try {
        val bytes = Base64.getDecoder().decode(envelope)
        // Bad Base64 throws IllegalArgumentException. A wrong key, wrong associated data or an
        // altered byte fails the tag check with a GeneralSecurityException. Both end as null
        // below.
        cipher(Cipher.DECRYPT_MODE, key, bytes.copyOf(12), aad).doFinal(bytes, 12, bytes.size - 12)
    } catch (e: GeneralSecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
