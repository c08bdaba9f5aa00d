/*
 * Runs AppLoadingJob and MultiStageLambda in sharing, cancellation and suspension setups inside
 * runBlocking. The sharing tests collect an upstream flow into a MutableStateFlow through
 * SharedState under different commands and start policies, then read the state value after real
 * delays, so the checks depend on those timing margins. Other tests check that a second run
 * cancels and waits for the first through a shared AtomicReference. The rest call MultiStageLambda
 * instances through runLambda and check that each runs to a value across suspension.
 */
package app.launcher

import app.gesture.MultiStageLambda
import channel.SignalChannel
import channel.SignalHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sync.RunningTask
import tasks.Scope
import tasks.SuspendCalls
import tasks.Tasks
import tasks.WorkOwner
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext

// Runs a MultiStageLambda as the suspend function it is.
@Suppress("UNCHECKED_CAST")
suspend fun runLambda(lambda: MultiStageLambda, argument: Any?): Any? = (lambda as suspend (Any?) -> Any?)(argument)

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    // The flow emits 1f and then suspends forever, so sharing never ends by itself and each test
    // cancels its job.
    private val upstream = flow {
        emit(1f)
        awaitCancellation()
    }

    @Test
    fun commandsCollectKeepAndReset() = runBlocking {
        val state = MutableStateFlow<Any?>(0f)
        val shared = SharedState(state)
        // The finite flow is collected to its last value, 2f.
        AppLoadingJob(flowOf(1f, 2f), shared, 0f, 0)(ShareCommand.START)
        assertEquals(2f, state.value)
        // STOP leaves the last collected value in place.
        AppLoadingJob(flowOf(1f, 2f), shared, 0f, 0)(ShareCommand.STOP)
        assertEquals(2f, state.value)
        // STOP_AND_RESET puts back the value passed as the third argument, 0f.
        AppLoadingJob(flowOf(1f, 2f), shared, 0f, 0)(ShareCommand.STOP_AND_RESET)
        assertEquals(0f, state.value)
    }

    @Test
    fun eagerSharingCollectsAtOnce() = runBlocking {
        val state = MutableStateFlow<Any?>(0f)
        val sharing = launch { AppLoadingJob(StartPolicies.EAGERLY, upstream, SharedState(state), 0f, 1)(null) }
        delay(50)
        // EAGERLY collects without any subscriber, so 1f is present after 50 ms.
        assertEquals(1f, state.value)
        sharing.cancel()
    }

    @Test
    fun lazySharingWaitsForFirstSubscriber() = runBlocking {
        val state = MutableStateFlow<Any?>(0f)
        val sharing = launch { AppLoadingJob(StartPolicies.LAZILY, upstream, SharedState(state), 0f, 1)(null) }
        delay(50)
        // LAZILY holds the initial 0f until something collects the state.
        assertEquals(0f, state.value)
        val subscriber = launch { state.collect {} }
        delay(50)
        assertEquals(1f, state.value)
        subscriber.cancel()
        sharing.cancel()
    }

    @Test
    fun whileSubscribedStartsAndResetsAfterTimeout() = runBlocking {
        val state = MutableStateFlow<Any?>(0f)
        // The trace shows the first argument acting as a linger time. The value stays 0f with no
        // subscriber, becomes 1f once one collects, is still 1f 100 ms after the subscriber
        // leaves, and is back to 0f 600 ms after.
        val sharing = launch { AppLoadingJob(StartPolicy(300, 0), upstream, SharedState(state), 0f, 1)(null) }
        delay(100)
        assertEquals(0f, state.value)
        val subscriber = launch { state.collect {} }
        delay(50)
        assertEquals(1f, state.value)
        subscriber.cancel()
        delay(100)
        assertEquals(1f, state.value)
        delay(500)
        assertEquals(0f, state.value)
        sharing.cancel()
    }

    @Test
    fun secondRunCancelsAndAwaitsFirst() = runBlocking {
        // Holds the task currently running and is expected to be empty again once the second run
        // finishes.
        val running = AtomicReference<RunningTask?>()
        val log = mutableListOf<String>()
        val first = launch {
            // The first run blocks until it is cancelled. Its finally block logs the end, which
            // shows when the cancellation has completed.
            Tasks.coroutineScope(AppLoadingJob({ "a" }, running) {
                try {
                    log += "start $it"
                    awaitCancellation()
                } finally {
                    log += "end $it"
                }
            })
        }
        delay(50)
        Tasks.coroutineScope(AppLoadingJob({ "b" }, running) { log += "start $it" })
        // "end a" coming before "start b" proves that the second run waited for the first to
        // finish cancelling, not merely asked it to stop.
        assertEquals(listOf("start a", "end a", "start b"), log)
        assertTrue(first.isCancelled)
        assertNull(running.get())
    }

    @Test
    fun ownerBlockRunsInChildScope() = runBlocking {
        var parent: Job? = null
        @Suppress("OPT_IN_USAGE")
        runLambda(MultiStageLambda(WorkOwner { parent = (it as Scope).context()[Job]!!.parent }, null, 0), this)
        assertSame(coroutineContext[Job], parent)
    }

    @Test
    fun blockRunsThroughSuspension() = runBlocking {
        var runs = 0
        // The block is written in continuation-passing form, and SuspendCalls.delay may suspend
        // it.
        val block = { completion: Continuation<Any?> ->
            runs++
            SuspendCalls.delay(20, completion)
        }
        assertEquals(Unit, runLambda(MultiStageLambda(block, null), this))
        // One run despite the suspension means resuming does not call the block again.
        assertEquals(1, runs)
    }

    @Test
    fun receivesValueArrivingOnChannel() = runBlocking {
        val holder = SignalHolder(SignalChannel())
        launch {
            delay(20)
            holder.signals.channel.send(7)
        }
        // The lambda suspends until 7 arrives on the channel about 20 ms later and returns that
        // value.
        assertEquals(7, runLambda(MultiStageLambda(holder, null, 8), this))
    }
}
