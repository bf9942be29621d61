/*
 * Forwards frames from a GroupClient's outbox to a websocket session, encoding each with
 * Protocol.encode and sending it as a text frame.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.Protocol
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import kotlinx.coroutines.CoroutineScope

private class RunWriterLambda(
    private val client: GroupClient,
    private val session: DefaultClientWebSocketSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(inner: CoroutineScope) {
        // Drain the outbox, sending each protocol frame as a websocket text frame.
        for (f in client.outbox) {
            session.send(io.ktor.websocket.Frame.Text(Protocol.encode(f)))
        }
    }
}

/**
 * Runs the sender right away, so the caller stays suspended until the outbox loop ends; the
 * session is passed as the scope argument, which is never read.
 */
internal suspend fun GroupClient.writer(session: DefaultClientWebSocketSession) = RunWriterLambda(this, session)(session)
