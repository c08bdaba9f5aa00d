package input

import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import runtime.MutableValue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// Where a view's touches arrive; closing events ends detection.
open class PointerScope {
    val events = Channel<MotionEvent>(Channel.UNLIMITED)
}

// The pointer-input node: its handler runs block on the node.
class PointerInputNode(block: suspend (Any?) -> Any?) : PointerScope() {
    val handler = PointerInputEventHandler { scope, completion -> block.startCoroutineUninterceptedOrReturn(scope, completion) }
}

// The view configuration.
class ViewConfig {
    fun longPressTimeoutMillis(): Long = ViewConfiguration.getLongPressTimeout().toLong()
}

// The local that carries the view configuration.
object LocalViewConfig {
    val current = MutableValue(ViewConfig())
}

// Emits read() at once and again after each value write that changes it.
class SnapshotSource(private val read: () -> Any?, completion: Continuation<Any?>?) : suspend (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(collector: Any?): Any? =
        MutableValue.changes.map { read() }.distinctUntilChanged().collect(collector as FlowCollector<Any?>)
}

// Present where frame loops must not run forever.
class FramePolicy : AbstractCoroutineContextElement(KEY) {
    companion object KEY : CoroutineContext.Key<FramePolicy> {
        // Logs that the frame policy stopped a frame loop.
        fun logStop() {
            Log.w("FramePolicy", "frame loop stopped by the frame policy")
        }
    }
}
