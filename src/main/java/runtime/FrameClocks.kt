package runtime

import kotlinx.coroutines.delay
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// The frame clock; a frame is a 16 ms delay, a stand-in for the display's vsync.
class FrameClocks : AbstractCoroutineContextElement(FrameClocks) {
    val scale = MutableValue(1f)

    suspend fun awaitFrame(block: (Long) -> Any?): Any? {
        delay(16)
        return block(System.nanoTime())
    }

    fun d(block: (Long) -> Any?, completion: Continuation<Any?>): Any? =
        suspend { awaitFrame(block) }.startCoroutineUninterceptedOrReturn(completion)

    companion object : CoroutineContext.Key<FrameClocks> {
        private val default = FrameClocks()

        fun frameClock(context: CoroutineContext) = context[this] ?: default
    }
}
