/*
 * Loads an EC signing keypair from the directory, or generates and saves one, then derives the
 * signer and id from it. The group id, relay URL and group key are not cached: each get reads its
 * file and each set rewrites or deletes it, with null meaning delete.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.Auth
import com.cyletor.cloud.protocol.DerSigner
import com.cyletor.cloud.protocol.GroupCrypto
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Persists member identity + cloud state as files in a directory: a signing
 * keypair (PKCS#8 + X.509), the member's group id, the relay URL, and the group key.
 */
class FileMemberStore(val dir: File) : MemberStore {
    override val keys: KeyPair

    init {
        dir.mkdirs()
        val priv = File(dir, "key.pkcs8")
        val pub = File(dir, "key.spki")
        // Keys are reused only when both files exist; otherwise a new pair overwrites both, which
        // changes the id.
        keys = if (priv.isFile && pub.isFile) {
            val kf = KeyFactory.getInstance("EC")
            KeyPair(
                kf.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                kf.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes())),
            )
        } else {
            val pair = MemberStore.newKeys()
            priv.writeBytes(pair.private.encoded)
            pub.writeBytes(pair.public.encoded)
            pair
        }
    }

    /**
     * Runs after the init block because of declaration order, so keys is already assigned here.
     */
    override val signer: DerSigner = MemberStore.signerFor(keys)
    override val id: String = Auth.keyId(keys.public.encoded)

    private fun file(name: String) = File(dir, name)

    /**
     * Whitespace-only or empty files read as null, the same as a missing file.
     */
    private fun read(name: String): String? = file(name).takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }

    override var groupId: String?
        get() = read("group.txt")
        set(v) { if (v == null) file("group.txt").delete() else file("group.txt").writeText(v) }

    override var relayUrl: String?
        get() = read("relay.txt")
        set(v) { if (v == null) file("relay.txt").delete() else file("relay.txt").writeText(v) }

    override var groupKey: ByteArray?
        get() = read("group.key")?.let { GroupCrypto.decodeKey(it) }
        set(v) { if (v == null) file("group.key").delete() else file("group.key").writeText(GroupCrypto.encodeKey(v)) }
}
