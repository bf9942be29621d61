// Stand-in for the group relay server, which is not part of this project: a small
// in-memory relay on the ktor server for the tests and the example.
package com.cyletor.relay

import com.cyletor.cloud.protocol.Auth
import com.cyletor.cloud.protocol.Challenge
import com.cyletor.cloud.protocol.CreateInvite
import com.cyletor.cloud.protocol.ErrorFrame
import com.cyletor.cloud.protocol.Frame
import com.cyletor.cloud.protocol.Hello
import com.cyletor.cloud.protocol.InviteCreated
import com.cyletor.cloud.protocol.Leave
import com.cyletor.cloud.protocol.Member
import com.cyletor.cloud.protocol.MessageFrame
import com.cyletor.cloud.protocol.PingAck
import com.cyletor.cloud.protocol.PingFrame
import com.cyletor.cloud.protocol.PositionEnvelope
import com.cyletor.cloud.protocol.PositionFrame
import com.cyletor.cloud.protocol.Presence
import com.cyletor.cloud.protocol.Protocol
import com.cyletor.cloud.protocol.RemoveMember
import com.cyletor.cloud.protocol.Role
import com.cyletor.cloud.protocol.SetRole
import com.cyletor.cloud.protocol.Welcome
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import io.ktor.websocket.Frame as WsFrame

class Relay {
    private class Invite(val groupId: String, val expiresAtMs: Long, var usesLeft: Int)

    private class Group(val id: String) {
        val members = LinkedHashMap<String, Member>()
        val positions = LinkedHashMap<String, PositionEnvelope>()
        val sockets = HashMap<String, WebSocketSession>()
    }

    private val groups = HashMap<String, Group>()
    private val invites = HashMap<String, Invite>()
    private val lock = Mutex()

    /** Starts the relay on 127.0.0.1:[port] (0 picks a free port). */
    fun start(port: Int, wait: Boolean = false): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/ws") { serve(call.request.queryParameters["group"].orEmpty()) }
            }
        }.start(wait)

    private suspend fun WebSocketSession.send(frame: Frame) = send(WsFrame.Text(Protocol.encode(frame)))

    private suspend fun Group.broadcast(frame: Frame) = sockets.values.forEach { it.send(frame) }

    private suspend fun DefaultWebSocketServerSession.serve(groupId: String) {
        val nonce = UUID.randomUUID().toString()
        send(Challenge(nonce))
        val hello = (incoming.receiveCatching().getOrNull() as? WsFrame.Text)?.let { Protocol.decode(it.readText()) } as? Hello
        if (hello == null || hello.groupId != groupId || !hello.verify(nonce)) {
            send(ErrorFrame("auth", "The hello's signature doesn't verify."))
            return close()
        }
        val me = Auth.keyId(Base64.getDecoder().decode(hello.publicKey))
        val group = lock.withLock { admit(hello, me) } ?: return close()
        try {
            for (frame in incoming) {
                val text = (frame as? WsFrame.Text)?.readText() ?: continue
                lock.withLock { handle(group, me, Protocol.decode(text) ?: return@withLock) }
            }
        } finally {
            lock.withLock { if (group.sockets[me] === this) group.sockets.remove(me) }
        }
    }

    /** Welcomes the member (creating the group or claiming an invite); null after an error was sent. */
    private suspend fun DefaultWebSocketServerSession.admit(hello: Hello, me: String): Group? {
        val existing = groups[hello.groupId]
        val group = when {
            existing?.members?.containsKey(me) == true -> existing
            hello.create -> if (existing != null) return fail("exists") else Group(hello.groupId).also {
                groups[hello.groupId] = it
                it.members[me] = Member(me, hello.name, Role.OWNER)
            }
            hello.invite == null || existing == null -> return fail("not_member")
            else -> {
                val invite = invites[hello.invite]?.takeIf {
                    it.groupId == hello.groupId && it.usesLeft > 0 && it.expiresAtMs > System.currentTimeMillis()
                } ?: return fail("invite_invalid")
                invite.usesLeft--
                existing
            }
        }
        val before = group.members[me]
        val member = Member(me, hello.name, before?.role ?: Role.MEMBER)
        group.members[me] = member
        group.sockets.put(me, this)?.close()
        send(Welcome(hello.groupId, member.role, group.members.values.toList(), group.positions.values.toList()))
        if (before != member) group.sockets.filterKeys { it != me }.values.forEach { it.send(Presence(member)) }
        return group
    }

    private suspend fun WebSocketSession.fail(code: String): Group? {
        send(ErrorFrame(code, "Refused: $code"))
        return null
    }

    private suspend fun WebSocketSession.forbid() = send(ErrorFrame("forbidden", "Not an owner or admin."))

    private suspend fun WebSocketSession.handle(group: Group, me: String, frame: Frame) {
        val manager = group.members[me]?.role.let { it == Role.OWNER || it == Role.ADMIN }
        when (frame) {
            is MessageFrame -> group.broadcast(frame.copy(fromPersonId = me))
            is PositionFrame -> {
                group.positions[frame.envelope.personId] = frame.envelope
                group.broadcast(frame)
            }
            is PingFrame -> group.sockets[frame.toPersonId]?.send(frame.copy(fromPersonId = me))
                ?: send(ErrorFrame("unreachable", frame.pingId))
            is PingAck -> group.sockets[frame.toPersonId]?.send(frame.copy(fromPersonId = me))
            is CreateInvite -> if (!manager) forbid() else {
                val code = UUID.randomUUID().toString()
                invites[code] = Invite(group.id, System.currentTimeMillis() + frame.ttlSeconds * 1000, frame.maxUses)
                send(InviteCreated(code))
            }
            is SetRole -> if (!manager) forbid() else group.members[frame.personId]?.copy(role = frame.role)?.let {
                group.members[it.personId] = it
                group.broadcast(Presence(it))
            }
            is RemoveMember -> if (!manager) forbid() else {
                group.members.remove(frame.personId)
                group.sockets.remove(frame.personId)?.run { send(ErrorFrame("removed", "Removed from the group.")); close() }
            }
            Leave -> {
                group.members.remove(me)
                group.sockets.remove(me)
                close()
            }
            else -> {}
        }
    }
}

fun main(args: Array<String>) {
    Relay().start(args.firstOrNull()?.toInt() ?: 8080, wait = true)
}
