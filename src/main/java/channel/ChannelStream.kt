package channel

import app.launcher.Stream
import buffer.BufferPolicy
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlin.coroutines.CoroutineContext

// Runs block for each value of flow, cancelling the run for the previous value.
class ChannelStream(
    private val block: suspend (Any?, Any?) -> Any?,
    private val flow: Stream,
    context: CoroutineContext,
    capacity: Int,
    policy: BufferPolicy
) : Stream by flow.transformLatest<Any?, Any?>({ block(this, it) }).buffer(capacity, policy).flowOn(context) {
    fun fuse(context: CoroutineContext, capacity: Int, policy: BufferPolicy) =
        ChannelStream(block, flow, context, capacity, policy)
}

// A collector that drops every value.
class NoOpCollector private constructor() : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {}

    companion object {
        val INSTANCE = NoOpCollector()
    }
}
