/*
 * Defines the JSON frames exchanged with the relay and the signed hello that answers a challenge.
 * signedHello signs the challenge's nonce together with the group id. Hello.verify checks that
 * signature against the hello's own public key, given the same nonce. Protocol encodes any Frame
 * through its sealed serializer and decodes text back into one.
 */
package com.cyletor.cloud.protocol

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The relay's wire frames: JSON objects whose "type" field names the frame. */
@Serializable
sealed class Frame

@Serializable
enum class Role { OWNER, ADMIN, MEMBER }

@Serializable
data class Member(val personId: String, val displayName: String, val role: Role)

@Serializable
data class WirePosition(val lat: Double, val lon: Double, val generatedAt: Long)

/** A sealed position of [tracker], sent by [holder]. */
@Serializable
data class PositionEnvelope(
    val groupId: String,
    val tracker: String,
    val holder: String,
    val seq: Long,
    val envelope: String,
) {
    /** Whose position this is. */
    val personId: String get() = tracker
}

@Serializable @SerialName("challenge")
data class Challenge(val nonce: String) : Frame()

/** [signature] is over the challenge's nonce and [groupId]; [publicKey] is X.509, Base64. */
@Serializable @SerialName("hello")
data class Hello(
    val groupId: String,
    val name: String,
    val publicKey: String,
    val signature: String,
    val create: Boolean,
    val invite: String?,
) : Frame() {
    /**
     * Any failure gives false instead of throwing: bad Base64, a key that isn't an X.509 EC key,
     * or a signature that doesn't match.
     */
    fun verify(nonce: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(signedBytes(nonce, groupId))
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)
}

/**
 * Signer and verifier must build the same bytes, so a signature made for one nonce or group id
 * never verifies for another.
 */
private fun signedBytes(nonce: String, groupId: String) = "$nonce\n$groupId".toByteArray()

/**
 * publicKey must be the X.509 encoding, since verify reads it with X509EncodedKeySpec. Both the
 * key and the signature go out in standard Base64.
 */
fun signedHello(
    challenge: Challenge,
    groupId: String,
    name: String,
    publicKey: ByteArray,
    signer: DerSigner,
    create: Boolean,
    invite: String?,
): Hello = Hello(
    groupId, name, Base64.getEncoder().encodeToString(publicKey),
    Base64.getEncoder().encodeToString(signer.sign(signedBytes(challenge.nonce, groupId))), create, invite,
)

@Serializable @SerialName("welcome")
data class Welcome(
    val groupId: String,
    val role: Role,
    val members: List<Member>,
    val lastPositions: List<PositionEnvelope>,
) : Frame()

@Serializable @SerialName("presence")
data class Presence(val member: Member) : Frame()

@Serializable @SerialName("create_invite")
data class CreateInvite(val ttlSeconds: Long, val maxUses: Int) : Frame()

@Serializable @SerialName("invite_created")
data class InviteCreated(val code: String) : Frame()

@Serializable @SerialName("message")
data class MessageFrame(
    val id: String,
    val fromPersonId: String,
    val toPersonId: String?,
    val envelope: String,
    val ts: Long,
) : Frame()

@Serializable @SerialName("position")
data class PositionFrame(val envelope: PositionEnvelope) : Frame()

@Serializable @SerialName("ping")
data class PingFrame(val pingId: String, val fromPersonId: String, val toPersonId: String) : Frame()

@Serializable @SerialName("ping_ack")
data class PingAck(val pingId: String, val fromPersonId: String, val toPersonId: String) : Frame()

@Serializable @SerialName("remove_member")
data class RemoveMember(val personId: String) : Frame()

@Serializable @SerialName("set_role")
data class SetRole(val personId: String, val role: Role) : Frame()

@Serializable @SerialName("leave")
data object Leave : Frame()

@Serializable @SerialName("error")
data class ErrorFrame(val code: String, val message: String) : Frame()

object Protocol {
    // ignoreUnknownKeys lets frames that carry extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    // Encoding through Frame's serializer writes the type field from each class's SerialName, so
    // Leave becomes {"type":"leave"}.
    fun encode(frame: Frame): String = json.encodeToString(Frame.serializer(), frame)

    /** The frame in [text], or null when it isn't one. */
    fun decode(text: String): Frame? =
        try { json.decodeFromString(Frame.serializer(), text) } catch (e: IllegalArgumentException) { null }
}
