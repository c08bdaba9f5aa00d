/*
 * Bridges Tasks.coroutineScope, delay and Flow.collect to callers that pass a Continuation by
 * hand. Each wraps its call in a suspend lambda and starts it on completion without dispatching.
 */
package tasks

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// Scope, delay and collect for code that passes its continuation itself.
object SuspendCalls {
    /**
     * The result is returned directly when nothing suspends; otherwise the suspension marker is
     * returned and completion receives the result later.
     */
    fun coroutineScope(block: suspend (Any?) -> Any?, completion: Continuation<Any?>): Any? =
        suspend { Tasks.coroutineScope(block) }.startCoroutineUninterceptedOrReturn(completion)

    fun delay(millis: Long, completion: Continuation<Any?>): Any? =
        suspend { kotlinx.coroutines.delay(millis) }.startCoroutineUninterceptedOrReturn(completion)

    fun collect(flow: Flow<Any?>, collector: FlowCollector<Any?>, completion: Continuation<Any?>): Any? =
        suspend { flow.collect(collector) }.startCoroutineUninterceptedOrReturn(completion)
}
