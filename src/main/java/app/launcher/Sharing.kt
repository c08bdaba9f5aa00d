package app.launcher

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlin.coroutines.Continuation

// A stream of values.
typealias Stream = Flow<Any?>

// What a sharing coroutine is told to do.
enum class ShareCommand { START, STOP, STOP_AND_RESET }

// The state a stream is shared into.
class SharedState(private val flow: MutableStateFlow<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        flow.value = value
    }

    fun updateState(expected: Any?, value: Any?): Boolean =
        if (expected == null) {
            flow.value = value
            true
        } else {
            flow.compareAndSet(expected, value)
        }

    fun subscriptionCount(): Stream = flow.subscriptionCount
}

// Shares while subscribed: stops after stopTimeoutMillis, resets after replayExpirationMillis more.
class StartPolicy(val stopTimeoutMillis: Long, val replayExpirationMillis: Long)

// The fixed start policies.
object StartPolicies {
    val EAGERLY = StartPolicy(0, 0)
    val LAZILY = StartPolicy(0, 0)
}

// Stream helpers.
object Streams {
    val NO_VALUE = Any()

    suspend fun first(stream: Stream, predicate: suspend (Any?) -> Any?): Any? = stream.first { predicate(it) == true }

    fun distinct(stream: Stream): Stream = stream.distinctUntilChanged()
}

// True when the subscriber count is above 0.
class CountLambda(arity: Int, completion: Continuation<Any?>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(count: Any?): Any? = (count as Int) > 0
}

// Turns a subscriber count into the commands of a policy.
class CommandSource(private val started: StartPolicy, completion: Continuation<Any?>?) : suspend (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(collector: Any?, count: Any?): Any? {
        val commands = collector as FlowCollector<Any?>
        if ((count as Int) > 0) {
            commands.emit(ShareCommand.START)
        } else {
            delay(started.stopTimeoutMillis)
            if (started.replayExpirationMillis > 0) {
                commands.emit(ShareCommand.STOP)
                delay(started.replayExpirationMillis)
            }
            commands.emit(ShareCommand.STOP_AND_RESET)
        }
        return Unit
    }
}

// True for commands other than START.
class ShareLambda(arity: Int, completion: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(command: Any?): Any? = command != ShareCommand.START
}

// Emits what the handler makes of each value.
class LatestCollector(private val handler: suspend (Any?) -> Any?, completion: Continuation<Any?>?) :
    suspend (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(collector: Any?, value: Any?): Any? {
        (collector as FlowCollector<Any?>).emit(handler(value))
        return Unit
    }
}
