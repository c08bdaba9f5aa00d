/*
 * Covers three paths built through AppLoadingJob and MultiStageLambda. The first gets a text
 * classifier from TextClassifierHolder within a time limit. The second captures a clipped region
 * of a view for a scroll capture session. The third scrolls a ListState to an item while handling
 * its key, prefetch job and remeasurement.
 */
package app.launcher

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.ScrollCaptureSession
import android.view.Surface
import android.view.View
import android.view.textclassifier.TextClassifier
import app.gesture.MultiStageLambda
import capture.ScrollCaptureHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scroll.ListState
import scroll.PrefetchState
import scroll.Remeasurement
import scroll.ScrollPosition
import text.TextClassifierHolder
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class TextCaptureTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun classifiesWithKeptOrReplacedClassifierWithinTimeLimit() = runBlocking {
        val holder = TextClassifierHolder(context)
        // The block returns the classifier it is given, and the holder keeps that same instance.
        val classifier = AppLoadingJob(holder) { it }(null)
        assertNotNull(classifier)
        assertSame(classifier, holder.classifier)
        val destroyed = object : TextClassifier {
            override fun isDestroyed() = true
        }
        holder.classifier = destroyed
        // A classifier reporting itself as destroyed is replaced rather than handed out.
        assertNotSame(destroyed, AppLoadingJob(holder) { it }(null))
        // A block that takes a second gives null, so the time limit is under one second.
        assertNull(AppLoadingJob(holder) { delay(1000) }(null))
    }

    @Test
    fun capturesClippedAreaOfView() = runBlocking {
        var drawn = false
        val view = object : View(context) {
            override fun onDraw(canvas: Canvas) {
                drawn = true
            }
        }
        view.layout(0, 0, 100, 200)
        val session = ScrollCaptureSession(Surface(SurfaceTexture(0)), Rect(0, 0, 100, 200), Point(0, 0))
        var captured: Rect? = null
        // The requested rect reaches y 300, but the view is laid out only 200 high.
        AppLoadingJob(ScrollCaptureHandler(view), session, Rect(0, 150, 100, 300), Consumer<Rect> { captured = it }, 8)(null)
        // The capture is clipped to the view: top 150, bottom 200.
        assertEquals(Rect(0, 150, 100, 200), captured)
        assertTrue(drawn)
    }

    @Test
    fun scrollsToItemAndKeepsPrefetchWhenAlreadyThere() = runBlocking {
        var remeasured = 0
        val prefetch = Job()
        // The state starts at index 5 with offset 30, has the key "key" and a live prefetch job.
        val state = ListState(ScrollPosition(5, 30).apply { key = "key" }, PrefetchState().apply { job = prefetch }, Remeasurement { remeasured++ })
        runLambda(MultiStageLambda(state, 2, null), state)
        // Scrolling to index 2 sets the offset to 0. Then the key is cleared, the prefetch job is
        // cancelled and dropped, and one remeasurement is requested.
        assertEquals(listOf(2, 0), listOf(state.position.index.intValue(), state.position.offset.intValue()))
        assertNull(state.position.key)
        assertTrue(prefetch.isCancelled)
        assertNull(state.prefetch.job)
        assertEquals(1, remeasured)
        val kept = Job()
        state.prefetch.job = kept
        // At index 2 already, a second scroll to 2 must leave the new prefetch job alone.
        runLambda(MultiStageLambda(state, 2, null), state)
        assertSame(kept, state.prefetch.job)
        assertFalse(kept.isCancelled)
    }
}
