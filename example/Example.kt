/*
 * Runs two members, Ann and Bob, on one relay. Ann creates a group and mints an invite link, Bob
 * joins through it, both send text and Ann shares a position, then both leave. Each member keeps
 * its store in a fresh temp directory, and both clients share one IO scope, which is cancelled at
 * the end.
 */
package com.cyletor.example

import com.cyletor.client.FileMemberStore
import com.cyletor.client.GroupClient
import com.cyletor.cloud.protocol.WirePosition
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Two members on the relay at args[0] (default ws://localhost:8080): a group, an invite, a message and a position. */
fun main(args: Array<String>) = runBlocking {
    val relay = args.firstOrNull() ?: "ws://localhost:8080"
    val scope = CoroutineScope(Dispatchers.IO)
    val annStore = FileMemberStore(createTempDirectory("ann").toFile())
    val ann = GroupClient(annStore, "Ann", scope, { println("[Ann] $it") })
    val bob = GroupClient(FileMemberStore(createTempDirectory("bob").toFile()), "Bob", scope, { println("[Bob] $it") })
    ann.create(relay)
    val link = ann.createInvite().toString()
    println("Ann's invite: $link")
    bob.join(link)
    bob.onPosition = { id, p -> println("Bob saw ${bob.members[id]?.displayName ?: id} at ${p.lat}, ${p.lon}") }
    ann.sendText("Hello from Ann")
    ann.sendPosition(WirePosition(48.8566, 2.3522, System.currentTimeMillis()))
    bob.sendText("Hi Ann, Bob here")
    // Polls every 50 ms and throws after 10 s. Each heard list must hold two texts, its own and
    // the other's, and Bob must hold a fix for Ann's id.
    withTimeout(10_000) { while (ann.heard.size < 2 || bob.heard.size < 2 || bob.lastFix(annStore.id) == null) delay(50) }
    ann.heard.forEach { println("Ann heard ${it.from}: ${it.text}") }
    bob.heard.forEach { println("Bob heard ${it.from}: ${it.text}") }
    bob.leaveGroup()
    ann.leaveGroup()
    scope.cancel()
}
