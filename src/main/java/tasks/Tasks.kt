/*
 * Runs a block in a new child scope, in a switched context or under a time limit, handing the
 * block its scope wrapped in Scope so it can read the coroutine context.
 */
package tasks

import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext

// Runs blocks in scopes of their own.
object Tasks {
    /**
     * Throws IllegalStateException if the context has no Job.
     */
    fun jobOf(context: CoroutineContext): Job = context.job

    suspend fun withContext(context: CoroutineContext, block: suspend (Any?) -> Any?): Any? =
        kotlinx.coroutines.withContext(context) { block(Scope(this)) }

    suspend fun coroutineScope(block: suspend (Any?) -> Any?): Any? =
        kotlinx.coroutines.coroutineScope { block(Scope(this)) }

    /**
     * If millis elapse first, the block is cancelled and null is returned instead of an exception.
     */
    suspend fun withTimeLimit(millis: Long, block: suspend (Any?) -> Any?): Any? =
        withTimeoutOrNull(millis) { block(Scope(this)) }
}
