/*
 * Robolectric tests for pointer and node behaviour: drag detection from synthetic MotionEvents,
 * the same detection through a PointerInputNode handler, long-press timing, interaction counts
 * setting node flags, and bringing a view into a ScrollView's visible area.
 */
package app.launcher

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.ScrollView
import app.gesture.MultiStageLambda
import drag.DragConfig
import drag.DragState
import input.PointerInputNode
import input.PointerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import node.Interaction
import node.InteractionNode
import node.InteractionSource
import node.LongPressNode
import node.ViewNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputTest {
    /**
     * Queues each action and x pair as a MotionEvent with y 0, then closes the channel so
     * detection loops end after the last event.
     */
    private fun send(scope: PointerScope, vararg events: Pair<Int, Float>) {
        // The channel is UNLIMITED, so trySend does not fail for lack of room.
        for ((action, x) in events) scope.events.trySend(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        scope.events.close()
    }

    @Test
    fun dragStartsPastTouchSlopAndEndsOnUp() = runBlocking {
        val scope = PointerScope()
        val state = DragState()
        val deltas = mutableListOf<Any?>()
        send(
            scope, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 5f,
            MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f
        )
        AppLoadingJob({ delta: Any? -> deltas += delta }, state, DragConfig(10f), 4)(scope)
        // The move to 5 stays within slop 10, so the deltas are 30 − 5 = 25 and 40 − 30 = 10; the
        // offset sums to 35 and UP clears dragging.
        assertEquals(listOf(25f, 10f), deltas)
        assertEquals(35f, state.offset)
        assertFalse(state.dragging)
    }

    @Test
    fun pointerNodeHandlerDetectsDrags() = runBlocking {
        val state = DragState()
        val node = PointerInputNode(AppLoadingJob({ _: Any? -> }, state, DragConfig(10f), 4))
        // With no UP event, dragging stays on after the single move to 30.
        send(node, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f)
        runLambda(MultiStageLambda(node, null, 1), this)
        assertEquals(30f, state.offset)
        assertTrue(state.dragging)
    }

    @Test
    fun longPressFiresAfterTimeout() = runBlocking {
        var fired = 0L
        val start = System.currentTimeMillis()
        runLambda(MultiStageLambda(LongPressNode { fired = System.currentTimeMillis() }, null, 3), this)
        // The callback must fire no sooner than the platform long-press timeout.
        assertTrue(fired - start >= ViewConfiguration.getLongPressTimeout())
        // A node without a callback must still complete with Unit.
        assertEquals(Unit, runLambda(MultiStageLambda(LongPressNode(null), null, 3), this))
    }

    @Test
    fun interactionsSetNodeFlags() = runBlocking {
        val node = InteractionNode(InteractionSource())
        val lambda = launch { runLambda(MultiStageLambda(node, null, 4), this) }
        // Gives the collector time to subscribe; a MutableSharedFlow with no replay drops values
        // emitted before that.
        delay(50)
        node.interactionSource.interactions.emit(Interaction.PRESS)
        node.interactionSource.interactions.emit(Interaction.HOVER_ENTER)
        delay(50)
        assertTrue(node.pressed && node.hovered)
        node.interactionSource.interactions.emit(Interaction.RELEASE)
        delay(50)
        // Counts are kept per kind, so RELEASE ends the press while hover stays on.
        assertTrue(!node.pressed && node.hovered)
        lambda.cancel()
    }

    @Test
    fun bringsViewIntoView() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val target = View(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A 2000 px spacer puts the target below the 500 px viewport.
            addView(View(context), LinearLayout.LayoutParams(100, 2000))
            addView(target, LinearLayout.LayoutParams(100, 100))
        }
        val scrollView = ScrollView(context).apply { addView(content) }
        // Measuring and laying out give the views their sizes, so there is a rectangle to scroll
        // to.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        scrollView.layout(0, 0, 100, 500)
        runLambda(MultiStageLambda(ViewNode(target), null, 5), this)
        // A positive scrollY shows that the ScrollView scrolled to reveal the target.
        assertTrue(scrollView.scrollY > 0)
    }
}
