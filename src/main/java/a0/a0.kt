package a0

import a6.c_2
import animation.Animator
import kotlin.coroutines.Continuation

// Kind 16: receives the next value of the channel.
class t0_2(private val channel: c_2, completion: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = channel.channel.receive()
}

// Kind 19: the animator's current value.
class l_2(kind: Int) : (Animator) -> Any? {
    override fun invoke(animator: Animator): Any? = animator.currentValue()
}
