package s0

import runtime.FrameClocks
import runtime.MutableValue
import kotlin.coroutines.CoroutineContext

// Finds the frame clock of a context.
object q_2 {
    fun o(context: CoroutineContext) = FrameClocks.frameClock(context)
}

// An observable Int.
class b1_2(initial: Int) : MutableValue(initial) {
    fun f() = value as Int
}
