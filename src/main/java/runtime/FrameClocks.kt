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

    fun withFrame(block: (Long) -> Any?, completion: Continuation<Any?>): Any? =
        suspend { awaitFrame(block) }.startCoroutineUninterceptedOrReturn(completion)

    companion object : CoroutineContext.Key<FrameClocks> {
        private val default = FrameClocks()

        fun frameClock(context: CoroutineContext) = context[this] ?: default
    }
}

// Kind 11: returns the frame time.
class FrameTimeLambda(kind: Int) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? = frameTime
}

// Kind 1: hands the frame time to block.
class FrameBlock(private val block: (Long) -> Any?, kind: Int) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? = block(frameTime)
}
