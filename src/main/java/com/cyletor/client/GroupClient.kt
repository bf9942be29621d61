package com.cyletor.client

import com.cyletor.cloud.protocol.Auth
import com.cyletor.cloud.protocol.CreateInvite
import com.cyletor.cloud.protocol.ErrorFrame
import com.cyletor.cloud.protocol.Frame
import com.cyletor.cloud.protocol.GroupCrypto
import com.cyletor.cloud.protocol.InviteCreated
import com.cyletor.cloud.protocol.InviteLink
import com.cyletor.cloud.protocol.Leave
import com.cyletor.cloud.protocol.Member
import com.cyletor.cloud.protocol.MessageFrame
import com.cyletor.cloud.protocol.PingFrame
import com.cyletor.cloud.protocol.PositionEnvelope
import com.cyletor.cloud.protocol.PositionFrame
import com.cyletor.cloud.protocol.RemoveMember
import com.cyletor.cloud.protocol.Role
import com.cyletor.cloud.protocol.SetRole
import com.cyletor.cloud.protocol.Welcome
import com.cyletor.cloud.protocol.WirePosition

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * A member's connection to their group.
 *
 * Relay and group key travel in the **invite link**. The relay URL is a
 * user setting with a default. [join] claims an invite, stores the
 * relay + group + key, and connects; from then on the client holds a
 * live WebSocket: it delivers [heard] messages and the [members] roster,
 * decrypting with the group key.
 */
class GroupClient(
    internal val state: MemberStore,
    name: String,
    private val scope: CoroutineScope,
    internal val log: (String) -> Unit,
    /** Shown when an operation needs a group this member doesn't have —
     *  message it in the app's own voice ("Join a group first."). */
    private val notJoined: String = "Not in a group yet.",
) {
    /** A position a group member reported (already decrypted). */
    data class Fix(val lat: Double, val lon: Double, val atMs: Long)

    /**
     * All access to this map is synchronized on the map itself.
     */
    private val fixes = HashMap<String, Fix>()

    /** The latest decrypted position for a person id, or null. */
    fun lastFix(personId: String): Fix? = synchronized(fixes) { fixes[personId] }
    /**
     * This returns a copy taken under the lock, so callers can iterate without holding it.
     */
    fun positions(): Map<String, Fix> = synchronized(fixes) { HashMap(fixes) }

    /** Decrypt a position envelope and keep it if it's newer than the last
     *  fix for that person. Silently ignored without a group key or when it
     *  doesn't open. */
    internal fun remember(e: PositionEnvelope) {
        // Without a key nothing is stored and onChange doesn't fire.
        val key = state.groupKey ?: return
        val p = GroupCrypto.openPosition(key, e) ?: return
        // This fires for every envelope that opens, including ones older than the stored fix,
        // before the newness check below.
        onPosition?.invoke(e.personId, p)
        synchronized(fixes) {
            val old = fixes[e.personId]
            // Older fixes are dropped, and a fix with the same timestamp replaces the stored one,
            // so the later arrival wins a tie.
            if (old == null || p.generatedAt >= old.atMs) {
                fixes[e.personId] = Fix(p.lat, p.lon, p.generatedAt)
            }
        }
        // This fires even when the stored fix was kept, so a UI refresh doesn't mean the position
        // changed.
        onChange?.invoke()
    }

    private val http = HttpClient(CIO) { install(WebSockets) }
    /**
     * The outbox is unbounded, so send never suspends waiting for capacity.
     */
    internal val outbox = Channel<Frame>(Channel.UNLIMITED)

    /** Mutable so a rename takes effect on the next reconnect. */
    @Volatile
    var name: String = name
        private set

    @Volatile
    internal var connected: Boolean = false

    val isConnected: Boolean get() = connected

    @Volatile
    internal var invite: String? = null

    /** Completes when the join/create handshake resolves (welcome/error). */
    internal var pendingJoin: CompletableDeferred<Result<Welcome>>? = null
    private var loop: Job? = null

    // --- live group state ---------------------------------------------

    /** Person id → member, kept current from roster events. */
    val members = LinkedHashMap<String, Member>()

    /** Fired for incoming group messages (already decrypted). */
    @Volatile
    var onMessage: ((Heard) -> Unit)? = null

    /** A decrypted group message, for the UI thread to render. */
    data class Heard(
        val atMs: Long,
        val from: String,
        val text: String,
        /** The sender's person id (empty when unknown). */
        val fromId: String = "",
    )

    /** A rolling log of recent group messages for the Group tab, capped at
     *  200 entries. Not persisted. */
    val heard = ArrayDeque<Heard>()

    /** Render hook with the decrypted frame + the sender's member id. */
    @Volatile
    var onRaw: ((MessageFrame, String) -> Unit)? = null

    /** Fired after group state changes, so a UI can refresh. */
    @Volatile
    var onChange: (() -> Unit)? = null

    /** Fired once the relay has welcomed this device into a group. */
    @Volatile
    var onWelcome: (() -> Unit)? = null

    /** Fired for each decrypted position, with the sender's person id. */
    @Volatile
    var onPosition: ((String, WirePosition) -> Unit)? = null

    /** Fired when a ping is acknowledged. */
    @Volatile
    var onPingAck: ((String) -> Unit)? = null

    /** Fired when a ping can't reach its target. */
    @Volatile
    var onUnreachable: ((String) -> Unit)? = null

    /** This member's role, as reported by the relay. */
    @Volatile
    var role: Role? = null
        internal set

    /** Set on group creation; consumed on welcome. */
    @Volatile
    internal var pendingCreate = false

    internal var pendingInvite: CompletableDeferred<Result<InviteCreated>>? = null

    internal val trackerNames = ConcurrentHashMap<Long, String>()

    /** Next outgoing position seq; never below wall-clock ms, so it keeps
     *  increasing across restarts. */
    @Volatile
    private var positionSeq = 0L

    // --- membership ------------------------------------------------------

    /** The members snapshot, in roster order. */
    fun memberList(): List<Member> = synchronized(members) {
        members.values.toList()
    }

    /**
     * Both the id and the key are required; an id without a key counts as not joined.
     */
    val joined: Boolean get() = state.groupId != null && state.groupKey != null
    val webBase: String get() = InviteLink.webBase(state.relayUrl ?: DEFAULT_RELAY)

    /** Begin the connect loop (resume on launch). No-op if no group. */
    fun start() {
        // A second call while a loop is active does nothing, so there is never more than one loop
        // from here.
        if (loop?.isActive == true || !joined) return
        loop = scope.launch { run() }
    }

    /**
     * Join a group from a pasted invite link: parse, claim, store
     * relay + group + key, then connect. The relay URL comes from the
     * link. Resolves on welcome or raises an explained [ClientError].
     */
    suspend fun join(link: String): Welcome {
        // The link is trimmed so stray whitespace from a paste doesn't fail parsing.
        val parsed = InviteLink.parse(link.trim())
            ?: throw ClientError("That isn't a TopoKin invite link.")
        // A link without a key is rejected, because messages and positions can't be opened without
        // one.
        val key = parsed.key?.let(GroupCrypto::decodeKey)
            ?: throw ClientError("That invite has no group key (it's from an old app version).")
        // Validate before tearing down a working group.
        loop?.cancel()
        connected = false
        synchronized(members) { members.clear() }
        // State is written before run() starts, because run() reads the group and relay from it
        // rather than taking them as arguments.
        state.relayUrl = parsed.relayUrl
        state.groupId = parsed.groupId
        state.groupKey = key
        invite = parsed.code
        pendingCreate = false // a failed create may have left it set
        val done = CompletableDeferred<Result<Welcome>>()
        // This is registered before the loop launches, so it is in place before any handshake
        // reply can come back.
        pendingJoin = done
        loop = scope.launch { run() }
        // Time out rather than hang when the relay never answers the handshake.
        val result = withTimeoutOrNull(30_000) { done.await() }
            ?: run {
                leave() // don't stay half-joined
                throw ClientError("The relay didn't answer in 30 s. Check the internet connection.")
            }
        // A failed handshake forgets the group and becomes a ClientError carrying the relay's
        // message, or "Couldn't join." when there is none.
        return result.getOrElse {
            leave()
            throw ClientError(it.message ?: "Couldn't join.")
        }
    }

    /**
     * Start a brand-new group on [relayUrl]: mint a group id + key, set up
     * state, then connect. Resolves on welcome or raises an explained
     * [ClientError].
     */
    suspend fun create(relayUrl: String = DEFAULT_RELAY): Welcome {
        loop?.cancel()
        connected = false
        synchronized(members) { members.clear() }
        state.relayUrl = relayUrl
        state.groupId = Auth.newGroupId()
        state.groupKey = GroupCrypto.newKey()
        // This is set before the loop launches so the first connection sees it as a creation.
        pendingCreate = true
        val done = CompletableDeferred<Result<Welcome>>()
        pendingJoin = done
        loop = scope.launch { run() }
        val result = withTimeoutOrNull(30_000) { done.await() }
            ?: run {
                leave() // don't leave a stranded half-made group
                throw ClientError("The relay didn't answer in 30 s. Check the internet connection.")
            }
        return result.getOrElse {
            leave() // don't leave a stranded half-made group
            throw ClientError(it.message ?: "Couldn't start a group.")
        }
    }

    /** Forget the group locally (leave). */
    fun leave() {
        loop?.cancel()
        connected = false
        // Clearing the group id makes a still-running run() return instead of reconnecting.
        state.groupId = null
        state.groupKey = null
        role = null
        synchronized(members) { members.clear() }
    }

    /**
     * Leave the group on the relay, wait briefly for the connection to drop,
     * then forget it locally. Best effort: a failed send still falls through
     * to [leave].
     */
    suspend fun leaveGroup() {
        // When already disconnected nothing is sent, and the group is only forgotten locally.
        if (connected) {
            runCatching {
                outbox.send(Leave)
                // Give the relay a moment to close the connection.
                withTimeoutOrNull(3_000) { while (connected) delay(100) }
            }
        }
        leave()
    }

    /** Mint an expiring invite (single-use by default), returning the
     *  assembled link (carrying group + relay + invite-code + key). */
    suspend fun createInvite(ttlSeconds: Long = 86_400, maxUses: Int = 1): InviteLink {
        // These checks come before awaitConnected so a device that isn't joined fails at once
        // rather than after the 20 s wait.
        val group = state.groupId ?: throw ClientError(notJoined)
        val key = state.groupKey ?: throw ClientError(notJoined)
        awaitConnected()
        val done = CompletableDeferred<Result<InviteCreated>>()
        pendingInvite = done
        outbox.send(CreateInvite(ttlSeconds, maxUses))
        val created = withTimeoutOrNull(15_000) { done.await() }
            ?: throw ClientError("The relay didn't answer in time; try again.")
        val reply = created.getOrElse { throw ClientError(it.message ?: "Couldn't make an invite.") }
        // A null relay URL falls back to the default relay, matching what run() connects to.
        return InviteLink(state.relayUrl ?: DEFAULT_RELAY, group, reply.code, GroupCrypto.encodeKey(key))
    }

    /** Remove [personId] from the group. */
    suspend fun removeMember(personId: String) {
        awaitConnected()
        outbox.send(RemoveMember(personId))
    }

    /** Change [personId]'s role. */
    suspend fun setRole(personId: String, role: Role) {
        awaitConnected()
        outbox.send(SetRole(personId, role))
    }

    /** Send a ping to [personId]; returns the ping's id. */
    suspend fun ping(personId: String): String {
        awaitConnected()
        val id = UUID.randomUUID().toString()
        outbox.send(PingFrame(id, state.id, personId))
        return id
    }

    /** Seal this device's position and send it through the relay to the
     *  whole group. */
    suspend fun sendPosition(p: WirePosition) {
        // This fails fast before the connection wait, as in createInvite.
        val key = state.groupKey ?: throw ClientError(notJoined)
        val group = state.groupId ?: throw ClientError(notJoined)
        awaitConnected()
        // Each seq is at least one more than the last and never below the clock. If the last seq
        // was 1000 and the clock reads 900, the next is 1001; after a restart (seq 0) it jumps to
        // the clock. Receivers can therefore order envelopes from this device even across
        // restarts.
        positionSeq = maxOf(positionSeq + 1, System.currentTimeMillis())
        val env = PositionEnvelope(
            groupId = group,
            tracker = state.id, holder = state.id, seq = positionSeq,
            envelope = GroupCrypto.sealPosition(key, group, state.id, positionSeq, p),
        )
        outbox.send(PositionFrame(env))
    }

    /** Rename: takes effect on the next reconnect, which
     *  we trigger here by cancelling the loop (it resumes with the new
     *  name). */
    fun rename(newName: String) {
        // The new name is stored even when not joined, so it applies to the next group connection.
        name = newName
        if (!joined) return
        // Cancelling and relaunching forces a fresh connection that carries the new name.
        loop?.cancel()
        connected = false
        loop = scope.launch { run() }
    }

    /** Wait (bounded) until the client socket is up; errors when the
     *  relay never answers — the app's own voice beats a raw queue
     *  failure. */
    private suspend fun awaitConnected() {
        // This polls every 200 ms for up to 20 s, so callers wait at most about 20 s before a
        // ClientError.
        withTimeoutOrNull(20_000) { while (!connected) delay(200) }
            ?: throw ClientError("Not connected to the relay right now; try again in a moment.")
    }

    /**
     * Send a message to [toPersonId], or to the whole group when null;
     * returns its id.
     */
    suspend fun sendText(text: String, toPersonId: String? = null): String {
        val key = state.groupKey ?: throw ClientError(notJoined)
        val group = state.groupId ?: throw ClientError("Not in a group yet.")
        awaitConnected()
        val id = UUID.randomUUID().toString()
        outbox.send(
            MessageFrame(
                id = id, fromPersonId = state.id, toPersonId = toPersonId,
                envelope = GroupCrypto.sealText(key, group, state.id, id, text),
                ts = System.currentTimeMillis(),
            ),
        )
        // The local echo is added only after the frame is queued, so a failed wait or send leaves
        // no phantom entry.
        synchronized(heard) {
            heard.addLast(
                Heard(System.currentTimeMillis(), "$name (you)", text, state.id),
            )
            // At most 200 entries are kept; the oldest go first.
            while (heard.size > 200) heard.removeFirst()
        }
        return id
    }

    private suspend fun run() {
        while (true) {
            val group = state.groupId ?: return
            val relay = (state.relayUrl ?: DEFAULT_RELAY).trimEnd('/')
            try {
                http.webSocket("$relay/ws?group=$group") { runSession(group, this@GroupClient) }
            } catch (e: Throwable) {
                log("relay unreachable: ${e.message}")
            }
            // The catch also swallows cancellation, so a cancelled loop still reaches these lines;
            // the delay below then throws and ends it.
            connected = false
            // This works because leave() clears groupId, which is what stops a socket that closed
            // on its own from being redialled every 5 s.
            if (state.groupId == null) return // left the group; don't reconnect
            delay(5_000)
        }
    }

    /** Turns a relay error into a user-facing explanation. */
    internal fun explain(e: ErrorFrame): String = when (e.code) {
        "not_member", "removed" ->
            "This device isn't a member of that group (it may have been removed)."
        "group_full" -> "The group is full."
        "invite_invalid" ->
            "That invite has expired or been used up. Ask for a new one in TopoKin (Group › INVITE)."
        "exists" -> "That group already exists; try again."
        else -> "The relay said: ${e.message}"
    }

    companion object {
        /** The default relay. */
        const val DEFAULT_RELAY = "wss://relay.example"

        /** Errors that mean this identity is definitively dead — stand down
         *  the connect loop instead of hammering the relay on a backoff. */
        internal val FATAL = setOf(
            "auth", "protocol", "bad_hello", "not_member", "invite_invalid", "group_full", "removed", "exists",
        )
    }
}
