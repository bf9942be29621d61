/*
 * Runs one websocket session for a group client. A writer coroutine runs `client.writer` alongside
 * a loop that reads text frames, decodes them into protocol envelopes and dispatches each by type.
 * The server's challenge is answered with a signed hello, and the Welcome reply resets the member
 * list, marks the client connected and completes any pending join. The member map and the heard
 * feed are touched under `synchronized` on those collections. Whatever ends the loop, the
 * `finally` block marks the client disconnected and cancels the writer.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.ErrorFrame
import com.cyletor.cloud.protocol.GroupCrypto
import com.cyletor.cloud.protocol.Challenge
import com.cyletor.cloud.protocol.InviteCreated
import com.cyletor.cloud.protocol.MessageFrame
import com.cyletor.cloud.protocol.PingAck
import com.cyletor.cloud.protocol.PingFrame
import com.cyletor.cloud.protocol.PositionFrame
import com.cyletor.cloud.protocol.Presence
import com.cyletor.cloud.protocol.Protocol
import com.cyletor.cloud.protocol.Welcome
import com.cyletor.cloud.protocol.signedHello
import com.cyletor.domain.TrackerCodec

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.launch

/**
 * Suspends until the incoming channel closes, the coroutine is cancelled or a fatal error frame
 * returns early.
 */
internal suspend fun DefaultClientWebSocketSession.runSession(group: String, client: GroupClient) {
    // Launched in the session's own scope so it sends concurrently with this read loop; it is
    // cancelled in `finally` so it never outlives the session.
    val writer = launch { client.writer(this@runSession) }
    try {
        for (frame in incoming) {
            // Non-text frames are skipped here, and text that `Protocol.decode` turns into null is
            // skipped on the next line.
            val text = (frame as? Frame.Text)?.readText() ?: continue
            when (val env = Protocol.decode(text) ?: continue) {
                is Challenge -> {
                    // The create flag and invite are still set until a Welcome clears them, so a
                    // session that reconnects before being welcomed sends them again.
                    val hello =
                        signedHello(env, group, client.name, client.state.keys.public.encoded,
                            client.state.signer, client.pendingCreate, client.invite)
                    send(Frame.Text(Protocol.encode(hello)))
                }
                is Welcome -> {
                    // Cleared once joined so a later reconnect neither re-uses the invite nor asks
                    // to create the group again.
                    client.invite = null
                    client.pendingCreate = false
                    client.role = env.role
                    // Replaced wholesale from the Welcome list, so members absent from it
                    // disappear.
                    synchronized(client.members) {
                        client.members.clear()
                        env.members.forEach { client.members[it.personId] = it }
                    }
                    env.lastPositions.forEach { client.remember(it) }
                    client.connected = true
                    client.onChange?.invoke()
                    client.onWelcome?.invoke()
                    client.log("joined ${env.groupId}: " + env.members.joinToString { it.displayName })
                    // Completed once and then dropped, so a later Welcome has no join left to
                    // complete.
                    client.pendingJoin?.complete(Result.success(env))
                    client.pendingJoin = null
                }
                is Presence -> {
                    synchronized(client.members) { client.members[env.member.personId] = env.member }
                    // Our own presence entry is the source of our current role.
                    if (env.member.personId == client.state.id) client.role = env.member.role
                    client.onChange?.invoke()
                }
                is InviteCreated -> {
                    client.pendingInvite?.complete(Result.success(env))
                    client.pendingInvite = null
                }
                is PingFrame -> {
                    // We were pinged — acknowledge it.
                    if (env.toPersonId == client.state.id)
                        // The acknowledgement is addressed back to the pinger, carrying the same
                        // ping id.
                        client.outbox.send(PingAck(env.pingId, client.state.id, env.fromPersonId))
                }
                is PingAck -> if (env.toPersonId == client.state.id) client.onPingAck?.invoke(env.pingId)
                is PositionFrame -> client.remember(env.envelope)
                is MessageFrame -> {
                    // Our own echoes are dropped. A non-null recipient other than us means a
                    // direct message for someone else; a null recipient is a group-wide message.
                    if (env.fromPersonId == client.state.id) continue
                    if (env.toPersonId != null && env.toPersonId != client.state.id) continue
                    // Null when no group key is held or when `openText` returns null.
                    val raw = client.state.groupKey?.let { GroupCrypto.openText(it, group, env) }
                    // Hand every decrypted body to the raw listener before the visibility check.
                    if (raw != null) client.onRaw?.invoke(env, raw)
                    // Keep the tracker name map current from assignment messages.
                    (TrackerCodec.parse(raw.orEmpty()) as? TrackerCodec.Event.Assign)?.let { ev ->
                        client.trackerNames[ev.node] = ev.name
                    }
                    // Hidden bodies stay off the feed.
                    if (raw == null || TrackerCodec.isHidden(raw)) continue
                    // For a relayed body, the sender label uses the node's assigned tracker name,
                    // falling back to its short form.
                    val relay = TrackerCodec.parseRelayText(raw)
                    val gist = TrackerCodec.display(raw)
                    val who = if (relay != null)
                        "📟 " + (client.trackerNames[relay.first]
                            ?: "tracker ${TrackerCodec.short(relay.first)}")
                    else
                        synchronized(client.members) { client.members[env.fromPersonId] }?.displayName ?: "someone"
                    // Stamped with local receive time, not the sender's time.
                    val heard = GroupClient.Heard(System.currentTimeMillis(), who, gist, env.fromPersonId)
                    synchronized(client.heard) {
                        client.heard.addLast(heard)
                        // Keeps at most 200 entries: adding the 201st removes the oldest one.
                        while (client.heard.size > 200) client.heard.removeFirst()
                    }
                    client.onMessage?.invoke(heard)
                }
                is ErrorFrame -> {
                    client.log("relay error ${env.code}: ${env.message}")
                    // Only the "unreachable" code reaches this listener, with the relay's message
                    // text.
                    if (env.code == "unreachable") client.onUnreachable?.invoke(env.message)
                    // Surface a refused invite to whoever awaits it.
                    if (env.code == "forbidden") {
                        client.pendingInvite?.complete(
                            Result.failure(IllegalStateException("Only the group's owner or an admin can do that.")))
                        client.pendingInvite = null
                    }
                    // Fatal codes fail the pending join with an explanation and return; `finally`
                    // still marks the client disconnected.
                    if (env.code in GroupClient.FATAL) {
                        // Fatal error: fail the pending join and end the session.
                        client.pendingJoin?.complete(
                            Result.failure(IllegalStateException(client.explain(env))))
                        client.pendingJoin = null
                        // Only removal or lost membership leaves the group.
                        if (env.code in setOf("removed", "not_member")) { client.leave(); client.onChange?.invoke() }
                        return
                    }
                }
                else -> {}
            }
        }
    } finally {
        // Runs on normal close, early return and cancellation alike.
        client.connected = false
        client.onChange?.invoke()
        writer.cancel()
    }
}
