package channel

import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// A signal channel.
class SignalChannel {
    val channel = Channel<Any?>(Channel.CONFLATED)

    fun receive(completion: Continuation<Any?>): Any? = suspend { channel.receive() }.startCoroutineUninterceptedOrReturn(completion)
}

// Holds a signal channel.
class SignalHolder(val signals: SignalChannel)

// Kind 16: receives the next value of the channel.
class SignalReceiver(private val channel: SignalChannel, completion: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = channel.channel.receive()
}
