/*
 * Runs GroupClient members against one in-process Relay, each member backed by a FileMemberStore
 * in its own folder under the test's temp directory. Helpers build a member, create Ann's group,
 * invite a named member through a fresh link, and poll until a condition holds. Most tests run in
 * runBlocking with a 30 s real-time limit.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.Auth
import com.cyletor.cloud.protocol.GroupCrypto
import com.cyletor.cloud.protocol.InviteLink
import com.cyletor.cloud.protocol.MessageFrame
import com.cyletor.cloud.protocol.Role
import com.cyletor.cloud.protocol.WirePosition
import com.cyletor.relay.Relay
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * Started once, when the first test reads it, on port 0. The bound port is read back from the
 * engine, so every test reaches the same relay.
 */
private val relay: String by lazy { runBlocking { "ws://localhost:" + Relay().start(0).engine.resolvedConnectors().first().port } }

class GroupClientTest {
    @TempDir
    lateinit var dir: File
    /**
     * SupervisorJob keeps one failing child from cancelling the clients' other coroutines. The
     * scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * A name maps to a folder, so building the same name again in one test reuses its identity and
     * stored group. The tests expect the last argument as the error text when no group is joined.
     */
    private fun member(name: String, scope: CoroutineScope = this.scope) =
        GroupClient(FileMemberStore(File(dir, name)), name, scope, {}, "Join a group first.")

    private suspend fun owner() = member("Ann").also { it.create(relay) }

    private suspend fun GroupClient.invite(name: String) = member(name).also { it.join(createInvite().toString()) }

    private suspend fun until(check: () -> Boolean) = withTimeout(5_000) { while (!check()) delay(20) }

    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(30_000, block) }

    @Test
    fun `create starts an owned group, and a failed create leaves none`() = test {
        val ann = member("Ann")
        val welcome = ann.create(relay)
        assertEquals(Role.OWNER, welcome.role)
        assertEquals(listOf(ann.state.id), welcome.members.map { it.personId })
        assertTrue(ann.joined && ann.isConnected)
        // A signature by another member's key fails the relay's check.
        val store = FileMemberStore(File(dir, "Eve"))
        // Eve's store signs with whatever signWith holds, at first Ann's signer, which doesn't
        // match Eve's own key pair.
        var signWith = ann.state.signer
        val eve = GroupClient(object : MemberStore by store { override val signer get() = signWith }, "Eve", scope, {})
        assertFailsWith<ClientError> { eve.create(relay) }
        assertFalse(eve.joined)
        // A join after the failed create is not taken for another creation.
        signWith = store.signer
        assertEquals(Role.MEMBER, eve.join(ann.createInvite().toString()).role)
    }

    @Test
    fun `an invite link carries relay, group, code and key, and only a manager can mint one`() = test {
        val cy = member("Cy")
        assertEquals("Join a group first.", assertFailsWith<ClientError> { cy.createInvite() }.message)
        assertEquals("Join a group first.", assertFailsWith<ClientError> { cy.sendText("hi") }.message)
        val ann = owner()
        val link = ann.createInvite()
        val key = GroupCrypto.encodeKey(ann.state.groupKey!!)
        assertEquals(InviteLink(relay, ann.state.groupId!!, link.code, key), InviteLink.parse(link.toString()))
        val bob = ann.invite("Bob")
        assertEquals("Only the group's owner or an admin can do that.", assertFailsWith<ClientError> { bob.createInvite() }.message)
    }

    @Test
    fun `join from a pasted link stores the group and connects`() = test {
        val ann = owner()
        val link = ann.createInvite().toString()
        val bob = member("Bob")
        // Spaces and a newline around the link are accepted here, although InviteLink.parse alone
        // rejects them.
        val welcome = bob.join("  $link\n")
        assertEquals(Role.MEMBER, welcome.role)
        assertEquals(setOf(ann.state.id, bob.state.id), welcome.members.map { it.personId }.toSet())
        assertEquals(relay, bob.state.relayUrl)
        assertEquals(ann.state.groupId, bob.state.groupId)
        assertContentEquals(ann.state.groupKey, bob.state.groupKey)
        until { ann.members[bob.state.id]?.displayName == "Bob" }
    }

    @Test
    fun `join explains text that isn't a link, a link without a key and a used-up invite`() = test {
        val ann = owner()
        val link = ann.createInvite()
        // Bob spends the invite, so Cy's third try with the same link is refused as used up.
        member("Bob").join(link.toString())
        val cy = member("Cy")
        assertContains(assertFailsWith<ClientError> { cy.join("see you at noon") }.message!!, "isn't a")
        assertContains(assertFailsWith<ClientError> { cy.join(link.copy(key = null).toString()) }.message!!, "no group key")
        assertContains(assertFailsWith<ClientError> { cy.join(link.toString()) }.message!!, "expired or been used up")
        assertFalse(cy.joined)
    }

    @Test
    fun `a join that the relay never answers leaves no group behind`() = runTest {
        // Nothing listens on the port; runTest passes the 30 s wait in virtual time.
        val dead = "ws://localhost:" + ServerSocket(0).use { it.localPort }
        val link = InviteLink(dead, Auth.newGroupId(), "code", GroupCrypto.encodeKey(GroupCrypto.newKey()))
        val cy = member("Cy")
        assertContains(assertFailsWith<ClientError> { cy.join(link.toString()) }.message!!, "didn't answer")
        assertFalse(cy.joined)
    }

    @Test
    fun `start resumes the stored group on launch`() = test {
        // A scope of its own, cancelled after create, drops Ann's connection. A new client over
        // the same store then reconnects through start alone.
        val first = CoroutineScope(Dispatchers.IO)
        member("Ann", first).create(relay)
        first.cancel()
        val ann = member("Ann")
        ann.start()
        until { ann.isConnected }
        assertEquals(Role.OWNER, ann.role)
    }

    @Test
    fun `messages reach the group, and a direct one only its target`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        val cy = ann.invite("Cy")
        val raw = CompletableDeferred<String>()
        bob.onRaw = { _, text -> raw.complete(text) }
        val got = CompletableDeferred<GroupClient.Heard>()
        bob.onMessage = { got.complete(it) }
        ann.sendText("hello all")
        assertEquals("hello all", raw.await())
        assertEquals("Ann" to "hello all", got.await().let { it.from to it.text })
        // Own messages enter heard under the sender's name with "(you)".
        assertEquals("Ann (you)", ann.heard.last().from)
        ann.sendText("just Bob", bob.state.id)
        ann.sendText("everyone again")
        // The direct message reaches Bob only, so Bob hears three texts and Cy two.
        until { cy.heard.size == 2 && bob.heard.size == 3 }
        assertEquals(listOf("hello all", "everyone again"), cy.heard.map { it.text })
        // Ann's heard held 3 texts before and has 203 after these sends, yet its size is 200, so
        // only the latest 200 are kept. No waiting is needed, because own sends are added at once.
        repeat(200) { ann.sendText("$it") }
        assertEquals(200, ann.heard.size)
    }

    @Test
    fun `tracker text is credited to the tracker, and an assignment stays off the feed`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        ann.sendText("tracker:text:a1b2c3d4:SOS")
        ann.sendText("tracker:assign:a1b2c3d4:Rex")
        ann.sendText("tracker:text:a1b2c3d4:OK")
        // Three texts sent, two heard. The assignment stays hidden, and the text after it uses the
        // assigned name.
        until { bob.heard.size == 2 }
        assertEquals(listOf("📟 tracker c3d4" to "SOS", "📟 Rex" to "OK"), bob.heard.map { it.from to it.text })
    }

    @Test
    fun `positions reach the others, an older fix keeps the newer, and a later joiner gets the last`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        val seen = Channel<WirePosition>(Channel.UNLIMITED)
        // An unlimited channel, so trySend never drops a fix.
        bob.onPosition = { _, p -> seen.trySend(p) }
        ann.sendPosition(WirePosition(1.0, 2.0, 2_000))
        ann.sendPosition(WirePosition(3.0, 4.0, 1_000))
        // Both fixes reach the callback in send order, but lastFix keeps the newer one by
        // generatedAt.
        assertEquals(listOf(2_000L, 1_000L), List(2) { seen.receive().generatedAt })
        val fix = GroupClient.Fix(1.0, 2.0, 2_000)
        assertEquals(fix, bob.lastFix(ann.state.id))
        assertEquals(mapOf(ann.state.id to fix), bob.positions())
        // Cy joins later and gets the fix Ann sent last, even though it is the older one.
        assertEquals(GroupClient.Fix(3.0, 4.0, 1_000), ann.invite("Cy").lastFix(ann.state.id))
    }

    @Test
    fun `an envelope opens only with its group key and its sender`() {
        val key = GroupCrypto.newKey()
        // Sealed with the same group, sender and id that the frame carries. Another key or another
        // sender makes openText give null.
        val frame = MessageFrame("m1", "ann", null, GroupCrypto.sealText(key, "g1", "ann", "m1", "hi"), 0)
        assertEquals("hi", GroupCrypto.openText(key, "g1", frame))
        assertNull(GroupCrypto.openText(GroupCrypto.newKey(), "g1", frame))
        assertNull(GroupCrypto.openText(key, "g1", frame.copy(fromPersonId = "bob")))
    }

    @Test
    fun `a ping is acknowledged by its target, and one to nobody is unreachable`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        val ack = CompletableDeferred<String>()
        ann.onPingAck = { ack.complete(it) }
        // ping returns the id that the acknowledgement later reports.
        assertEquals(ann.ping(bob.state.id), ack.await())
        val lost = CompletableDeferred<String>()
        ann.onUnreachable = { lost.complete(it) }
        // The relay has no socket for "nobody" and answers with an unreachable error that carries
        // the ping id.
        assertEquals(ann.ping("nobody"), lost.await())
    }

    @Test
    fun `a role change reaches every roster, and a removed member forgets the group`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        ann.setRole(bob.state.id, Role.ADMIN)
        // Waits for both views: Bob's own role and Ann's roster entry for Bob.
        until { bob.role == Role.ADMIN && ann.members[bob.state.id]?.role == Role.ADMIN }
        ann.removeMember(bob.state.id)
        until { !bob.joined }
    }

    @Test
    fun `a rename reaches the others' roster`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        bob.rename("Robert")
        until { ann.members[bob.state.id]?.displayName == "Robert" }
    }

    @Test
    fun `leaving tells the relay and forgets the group`() = test {
        val ann = owner()
        val bob = ann.invite("Bob")
        val group = bob.state.groupId
        val key = bob.state.groupKey
        bob.leaveGroup()
        assertFalse(bob.joined)
        assertNull(bob.role)
        assertTrue(bob.memberList().isEmpty())
        // Put back, the old group is refused: the relay no longer counts this member.
        bob.state.groupId = group
        bob.state.groupKey = key
        bob.start()
        until { !bob.joined }
    }
}
