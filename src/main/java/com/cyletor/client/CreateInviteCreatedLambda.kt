/*
 * Wraps a pending invite-creation result as a suspend function that takes a coroutine scope.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.InviteCreated
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class CreateInviteCreatedLambda(
    private val done: CompletableDeferred<Result<InviteCreated>>,
) : suspend (CoroutineScope) -> Result<InviteCreated> {
    /**
     * Suspends until the deferred completes; the scope argument is never read.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<InviteCreated> = done.await()
}
