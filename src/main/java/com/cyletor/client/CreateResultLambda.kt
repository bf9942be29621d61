/*
 * Wraps a pending Welcome result as a suspend function that takes a coroutine scope.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.Welcome
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class CreateResultLambda(
    private val done: CompletableDeferred<Result<Welcome>>,
) : suspend (CoroutineScope) -> Result<Welcome> {
    /**
     * Suspends until the deferred completes, ignoring the scope argument.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Welcome> = done.await()
}
