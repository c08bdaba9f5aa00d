package m

import animation.AnimationCurve
import animation.Animator
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// Kind 11: returns the frame time.
class c1_2(kind: Int) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? = frameTime
}

// Builds springs and animates for code that passes its continuation itself.
object d_2 {
    fun h(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float, mask: Int) =
        AnimationCurve(if (mask and 1 != 0) 1f else dampingRatio, stiffness, visibilityThreshold)

    fun c(animator: Animator, target: Any?, curve: AnimationCurve, onFrame: ((Animator) -> Any?)?, completion: Continuation<Any?>): Any? =
        suspend { animator.animateTo(target, curve, onFrame) }.startCoroutineUninterceptedOrReturn(completion)
}
