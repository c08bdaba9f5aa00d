package y5

import kotlinx.coroutines.delay
import tasks.Tasks
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// Scope and delay helpers for code that passes its continuation itself.
object x_2 {
    fun d(block: suspend (Any?) -> Any?, completion: Continuation<Any?>): Any? =
        suspend { Tasks.coroutineScope(block) }.startCoroutineUninterceptedOrReturn(completion)

    fun e(millis: Long, completion: Continuation<Any?>): Any? =
        suspend { delay(millis) }.startCoroutineUninterceptedOrReturn(completion)
}
