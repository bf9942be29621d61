/*
 * Declares what a member's store keeps: its key pair, signer and id, and the stored group's id,
 * relay URL and key. It also offers helpers that make a P-256 pair and a signer over it.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.DerSigner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** A member's identity (an EC P-256 signing pair) and the group state it keeps. */
interface MemberStore {
    val keys: KeyPair
    val signer: DerSigner
    val id: String
    var groupId: String?
    var relayUrl: String?
    var groupKey: ByteArray?

    companion object {
        fun newKeys(): KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()

        // Each sign call gets a new SHA256withECDSA instance, so no Signature state is shared
        // between calls. The result is DER, as DerSigner promises.
        fun signerFor(keys: KeyPair): DerSigner = DerSigner { data ->
            Signature.getInstance("SHA256withECDSA").run {
                initSign(keys.private)
                update(data)
                sign()
            }
        }
    }
}
