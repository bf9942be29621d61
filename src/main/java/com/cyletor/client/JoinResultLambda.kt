/*
 * Wraps a pending Welcome result as a suspend function that takes a coroutine scope.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.Welcome
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class JoinResultLambda(
    private val done: CompletableDeferred<Result<Welcome>>,
) : suspend (CoroutineScope) -> Result<Welcome> {
    /**
     * Suspends until the deferred completes; the scope argument is never read.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Welcome> = done.await()
}
