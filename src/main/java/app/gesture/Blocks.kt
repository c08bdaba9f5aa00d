/*
 * Coroutine bodies and frame callbacks for gesture and launcher code. They publish an app list,
 * turn a pointer scope's MotionEvents into horizontal drag deltas, forward a classifier to an
 * action, and read or apply the frame clock's scale. FrameCallback keeps its start time and the
 * scale in shared holders, so every frame measures play time from the first frame it saw.
 */
package app.gesture

import android.view.MotionEvent
import animation.FrameAnimation
import app.onboarding.AppInfo
import drag.DragConfig
import drag.DragState
import input.PointerScope
import runtime.FrameClocks
import runtime.MutableValue
import tasks.Scope
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlin.math.abs

// Kind 2: publishes the loaded apps and ends loading.
class AppListPublisher(
    private val apps: List<AppInfo>,
    private val target: MutableValue,
    private val loading: MutableValue,
    completion: Continuation<Any?>?,
    kind: Int
) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? {
        // Two separate writes, each of which bumps the shared change counter.
        target.value = apps
        loading.value = false
        return Unit
    }
}

// Detects horizontal drags in the scope's events until they close.
class GestureBlock(
    private val scope: PointerScope,
    private val onDrag: (Any?) -> Any?,
    private val state: DragState,
    private val config: DragConfig,
    completion: Continuation<Any?>?
) : suspend (Any?) -> Any? {
    override suspend fun invoke(p: Any?): Any? {
        var downX = 0f
        var lastX = 0f
        // Iterating the channel suspends for each event and ends only when the channel is closed.
        for (event in scope.events) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    lastX = event.x
                }
                MotionEvent.ACTION_MOVE -> {
                    // Slop is measured from the down point, and dragging stays on for later moves
                    // until UP or CANCEL. With down at 0 and slop 10, a move to 5 gives nothing,
                    // and a move to 30 starts the drag and reports 30 − 5 = 25.
                    if (abs(event.x - downX) > config.touchSlop) state.dragging = true
                    if (state.dragging) {
                        val delta = event.x - lastX
                        state.offset += delta
                        onDrag(delta)
                    }
                    lastX = event.x
                }
                // Only dragging is cleared; offset keeps accumulating across gestures.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> state.dragging = false
            }
        }
        return Unit
    }
}

// Returns the action's result for the classifier.
class ClassifyTask(
    private val classifier: Any?,
    private val action: suspend (Any?) -> Any?,
    completion: Continuation<Any?>?
) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = action(classifier)
}

// Kind 2: plays the animation at the frame time since the first frame, slowed by the clock's scale.
class FrameCallback(
    private val offset: MutableValue,
    private val animation: FrameAnimation,
    private val scale: Ref.FloatRef,
    private val scope: Scope,
    kind: Int
) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? {
        // The scale is read again on each frame, from the default clock when the context has no
        // FrameClocks.
        scale.element = FrameClocks.frameClock(scope.context()).scale.value as Float
        // The first frame time becomes the origin, so play time starts at 0.
        if (offset.value == null) offset.value = frameTime
        // Elapsed nanoseconds are divided by the scale, so at scale 2, 100 ms of frames plays as
        // 50 ms. At scale 0 nothing is played and the value holds.
        if (scale.element > 0f) animation.onPlayTime(((frameTime - offset.value as Long) / scale.element).toLong())
        return Unit
    }
}

// Kind 15: the scale of the scope's frame clock.
class ScopeLambda(kind: Int, private val scope: Scope) : () -> Any? {
    override fun invoke(): Any? = FrameClocks.frameClock(scope.context()).scale.value
}
