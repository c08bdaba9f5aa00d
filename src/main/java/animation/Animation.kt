/*
 * Steps a float toward a target with a damped spring, one fixed 0.016 s step per frame of the
 * context's frame clock, and derives a looping 0-to-1 value from play time. Animations starts
 * Animator.animateTo for callers that hand in their own continuation. animateTo writes the new
 * target into an observable value before it steps, so observers see the target at once. The small
 * lambda classes read the animator's value or test a scale.
 */
package animation

import runtime.FrameClocks
import runtime.MutableValue
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.math.abs
import kotlin.math.sqrt

// A spring.
class AnimationCurve(val dampingRatio: Float, val stiffness: Float, val visibilityThreshold: Float)

// Holds an animator.
class AnimatorHolder(val animator: Animator)

// Builds springs and animates for code that passes its continuation itself.
object Animations {
    /**
     * Bit 1 of mask replaces the given damping ratio with 1f: mask 3 gives a ratio of 1f whatever
     * is passed, while mask 2 keeps the passed ratio.
     */
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float, mask: Int) =
        AnimationCurve(if (mask and 1 != 0) 1f else dampingRatio, stiffness, visibilityThreshold)

    /**
     * Returns the result at once if the animation never suspends, and otherwise the suspension
     * marker; completion is resumed when the animation ends.
     */
    fun animateTo(animator: Animator, target: Any?, curve: AnimationCurve, onFrame: ((Animator) -> Any?)?, completion: Continuation<Any?>): Any? =
        suspend { animator.animateTo(target, curve, onFrame) }.startCoroutineUninterceptedOrReturn(completion)
}

// A float that springs to its target, a step each frame.
class Animator(initial: Float) {
    val target = MutableValue(initial)
    private var value = initial
    private var velocity = 0f

    fun currentValue() = value

    suspend fun animateTo(target: Any?, curve: AnimationCurve, onFrame: ((Animator) -> Any?)? = null) {
        this.target.value = target
        // The target must be a non-null Float, or this throws after the observable target has
        // already been written.
        val end = target as Float
        val clock = FrameClocks.frameClock(coroutineContext)
        // Damping coefficient for unit mass, c = 2ζ√k, so ζ = 1 is critical damping; ζ 1 with k
        // 1500 gives about 77.5.
        val damping = 2 * curve.dampingRatio * sqrt(curve.stiffness)
        // If the value already lies within visibilityThreshold of the end, no frame is awaited.
        while (abs(value - end) > curve.visibilityThreshold) {
            clock.awaitFrame {
                // Velocity is updated first and the position then uses the new velocity. From 100
                // toward 0 with k 1500 and ζ 1: velocity becomes (1500·(−100) − 0)·0.016 = −2400,
                // and the value becomes 100 − 38.4 = 61.6.
                velocity += (curve.stiffness * (end - value) - damping * velocity) * FRAME_SECONDS
                value += velocity * FRAME_SECONDS
            }
            // onFrame runs after each step, outside the frame callback, and its result is ignored.
            onFrame?.invoke(this)
        }
        // Snaps to the exact end and clears the velocity, so the next animation starts at rest.
        value = end
        velocity = 0f
    }

    private companion object {
        const val FRAME_SECONDS = 0.016f
    }
}

// Kind 19: the animator's current value.
class CurrentValueLambda(kind: Int) : (Animator) -> Any? {
    override fun invoke(animator: Animator): Any? = animator.currentValue()
}

// True when the animation scale is above 0.
class AnimationLambda(arity: Int, completion: Continuation<Any?>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(scale: Any?): Any? = (scale as Float) > 0f
}

// A value that repeats 0 to 1 over the duration.
class FrameAnimation(private val durationMillis: Long) {
    val value = MutableValue(0f)

    fun onPlayTime(playTimeNanos: Long) {
        // Whole milliseconds modulo the duration, as a fraction of it: 12,500 ms with a duration
        // of 10,000 gives 0.25. A duration of 0 throws ArithmeticException.
        value.value = (playTimeNanos / 1_000_000 % durationMillis).toFloat() / durationMillis
    }
}
