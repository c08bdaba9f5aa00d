/*
 * Robolectric tests for frame-driven code: spring targets, a frame loop that follows the clock's
 * scale and stops under FramePolicy, signal-driven pending actions, a ticker bound to a scope, and
 * a spring back to zero. They run in runBlocking and depend on real delays that are long next to
 * the 16 ms frame.
 */
package app.launcher

import animation.AnimationCurve
import animation.Animator
import animation.AnimatorHolder
import animation.FrameAnimation
import app.gesture.MultiStageLambda
import channel.SignalChannel
import input.FramePolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import node.PendingAction
import node.PendingActionNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import runtime.FrameClocks
import runtime.MutableValue
import tasks.Tasks

@RunWith(RobolectricTestRunner::class)
class FramesTest {
    @Test
    fun animatesToNewTargetOnly() = runBlocking {
        val animator = Animator(0f)
        var heard: Any? = null
        val listener = MutableValue({ value: Any? -> heard = value })
        val curve = MutableValue(AnimationCurve(1f, 1500f, 0.01f))
        AppLoadingJob(10f, animator, curve, listener, 6)(null)
        assertEquals(10f, heard)
        // A second call with the same target must not notify the listener.
        heard = null
        AppLoadingJob(10f, animator, curve, listener, 6)(null)
        assertNull(heard)
    }

    @Test
    fun frameLoopPlaysWaitsAtScaleZeroAndStopsUnderPolicy() = runBlocking {
        val clock = FrameClocks()
        val animation = FrameAnimation(10_000)
        // The loop runs with this clock in its context, so writes to clock.scale reach it.
        val loop = launch(clock) { Tasks.coroutineScope(AppLoadingJob(MutableValue(null), animation)) }
        delay(100)
        val played = animation.value.value
        delay(100)
        assertNotEquals(played, animation.value.value)
        // At scale 0 play is skipped, so two reads 100 ms apart must match.
        clock.scale.value = 0f
        delay(100)
        val paused = animation.value.value
        delay(100)
        assertEquals(paused, animation.value.value)
        clock.scale.value = 1f
        delay(100)
        assertNotEquals(paused, animation.value.value)
        loop.cancel()
        // Under FramePolicy the loop is expected to end, with the scope yielding null.
        assertNull(withContext(FramePolicy()) { Tasks.coroutineScope(AppLoadingJob(MutableValue(null), animation)) })
    }

    @Test
    fun eachSignalRunsPendingActionAfterFrame() = runBlocking {
        val node = PendingActionNode()
        val signals = SignalChannel()
        var runs = 0
        node.signals = signals
        node.pendingAction = PendingAction { runs++ }
        val lambda = launch { runLambda(MultiStageLambda(node, null, 6), this) }
        delay(100)
        // No signal has been sent yet, so the action must not have run.
        assertEquals(0, runs)
        // Each send followed by a pause is expected to give exactly one more run.
        signals.channel.send(Unit)
        delay(100)
        assertEquals(1, runs)
        signals.channel.send(Unit)
        delay(100)
        assertEquals(2, runs)
        lambda.cancel()
    }

    @Test
    fun ticksUntilScopeCancelled() = runBlocking {
        // A separate Job, not a child of runBlocking, so cancelling it leaves the test coroutine
        // running.
        val scope = CoroutineScope(Job())
        val ticker = async { runLambda(MultiStageLambda(2, null), scope) }
        delay(100)
        assertTrue(ticker.isActive)
        scope.cancel()
        // After cancellation the ticker is expected to return Unit rather than throw.
        assertEquals(Unit, ticker.await())
    }

    @Test
    fun springsBackToZero() = runBlocking {
        val animator = Animator(100f)
        runLambda(MultiStageLambda(AnimatorHolder(animator), null, 10), this)
        // animateTo snaps to the exact end, so an exact comparison holds.
        assertEquals(0f, animator.currentValue())
    }
}
