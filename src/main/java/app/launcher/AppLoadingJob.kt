/*
 * Runs one of nine suspending jobs picked by kind: stream sharing commands, starting a shared
 * collection, an exclusive task swap, loading installed apps, gesture detection, text
 * classification, animating to a target, a per-frame loop, and a scroll capture request. Each
 * constructor packs its values into the captured, first, second and third slots. Each job casts
 * those slots back to the types it expects, so the kind must match what was packed. launchSharing
 * builds a kind 0 instance to handle each command it derives.
 */
package app.launcher

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.ScrollCaptureSession
import android.view.textclassifier.TextClassifier
import animation.AnimationCurve
import animation.AnimationLambda
import animation.Animator
import animation.FrameAnimation
import app.gesture.AppListPublisher
import app.gesture.ClassifyTask
import app.gesture.FrameCallback
import app.gesture.GestureBlock
import app.gesture.ScopeLambda
import app.gesture.SnapshotStream
import app.gesture.StreamOperator
import app.onboarding.AppInfo
import app.onboarding.ChainedComparator
import app.onboarding.ClassifierLoader
import buffer.BufferPolicy
import capture.ScrollCaptureHandler
import channel.ChannelStream
import channel.NoOpCollector
import dispatch.MainDispatcherHolder
import drag.DragConfig
import drag.DragState
import geometry.IntBounds
import graphics.BitmapImage
import graphics.RectConverters
import input.FramePolicy
import input.PointerScope
import input.SnapshotSource
import kotlinx.coroutines.channels.Channel
import runtime.FrameClocks
import runtime.MutableValue
import sync.RunningTask
import tasks.Scope
import tasks.Tasks
import text.TextClassifierHolder
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

/**
 * A suspending block that runs one of several jobs, chosen by [kind], over the values it captured.
 */
@Suppress("UNCHECKED_CAST")
class AppLoadingJob private constructor(
    private val kind: Int,
    private val captured: Any?,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?
) : suspend (Any?) -> Any? {

    /**
     * Kind 2: the block produces a value from the scope, running holds the task shared across
     * invocations, and action consumes the value.
     */
    constructor(
        block: (Scope) -> Any?,
        running: AtomicReference<RunningTask?>,
        action: suspend (Any?) -> Any?
    ) : this(2, null, block, running, action)

    /**
     * General form for kinds that need captured; the caller must pass slot types matching the
     * kind.
     */
    constructor(captured: Any?, first: Any?, second: Any?, third: Any?, kind: Int) :
        this(kind, captured, first, second, third)

    /**
     * Kind 5: the holder goes in second and the action in third; first stays null.
     */
    constructor(holder: TextClassifierHolder, action: suspend (Any?) -> Any?) :
        this(5, null, null, holder, action)

    /**
     * Leaves captured null; launchSharing uses this with kind 0.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) :
        this(kind, null, first, second, third)

    /**
     * Kind 7: offset and animation fill second and third and are passed to every FrameCallback.
     */
    constructor(offset: MutableValue, animation: FrameAnimation) :
        this(7, null, null, offset, animation)

    /**
     * Any kind other than 0 to 7 falls through to the scroll capture. Only kinds 0, 2, 4 and 7
     * read the argument, and a wrong argument type there throws ClassCastException.
     */
    override suspend fun invoke(argument: Any?): Any? = when (kind) {
        0 -> handleCommand(argument as ShareCommand)
        1 -> launchSharing()
        2 -> runExclusively(argument as Scope)
        3 -> loadInstalledApps()
        4 -> detectGestures(argument as PointerScope)
        5 -> classifyText()
        6 -> animateToTarget()
        7 -> runFrameLoop(argument as Scope)
        else -> requestScrollImage()
    }

    // Starts collecting, does nothing, or resets the shared state to its initial value.
    private suspend fun handleCommand(command: ShareCommand) {
        val shared = second as SharedState
        when (command) {
            // START suspends for as long as the upstream collection runs, feeding values into the
            // shared state.
            ShareCommand.START -> (first as Stream).collect(shared)
            ShareCommand.STOP -> {}
            ShareCommand.STOP_AND_RESET -> {
                // third holds the initial value given at construction; the NO_VALUE marker means
                // there is nothing to reset to.
                val initialValue = third as Float?
                if ((initialValue as Any?) === Streams.NO_VALUE) {
                    throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                }
                shared.updateState(null, initialValue)
            }
        }
    }

    // Collects the upstream into the shared state as the start policy dictates.
    private suspend fun launchSharing() {
        // The policy is compared by identity, so only these exact two objects take the short
        // paths; any other policy goes through the command stream.
        val started = captured as StartPolicy
        val upstream = first as Stream
        val shared = second as SharedState
        when {
            started === StartPolicies.EAGERLY -> upstream.collect(shared)
            started === StartPolicies.LAZILY -> {
                // Waits for the first subscriber before collecting.
                Streams.first(shared.subscriptionCount(), CountLambda(2, null))
                upstream.collect(shared)
            }
            else -> {
                // Turns the subscription count into commands for the policy, buffered and
                // suspending when full.
                val commands = ChannelStream(
                    CommandSource(started, null),
                    shared.subscriptionCount(),
                    EmptyCoroutineContext,
                    Channel.BUFFERED,
                    BufferPolicy.SUSPEND
                )
                // Repeated equal commands are dropped, so each kind 0 handler call sees a change.
                val changes = Streams.distinct(Streams.distinct(StreamOperator(3, commands, ShareLambda(2, null, 0))))
                val handler = AppLoadingJob(upstream, shared, third as Float?, 0)
                // All work happens in the handler; collecting with a no-op collector only drives
                // the chain and suspends until it ends.
                ChannelStream(LatestCollector(handler, null), changes, EmptyCoroutineContext, Channel.BUFFERED, BufferPolicy.SUSPEND)
                    .fuse(EmptyCoroutineContext, Channel.RENDEZVOUS, BufferPolicy.SUSPEND)
                    .collect(NoOpCollector.INSTANCE)
            }
        }
    }

    // Cancels and awaits the previously running task, then runs the action for the new one.
    private suspend fun runExclusively(scope: Scope): Any? {
        val running = second as AtomicReference<RunningTask?>
        // The block runs with the new scope before the previous task is cancelled.
        val current = RunningTask(Tasks.jobOf(scope.context()), (first as (Scope) -> Any?).invoke(scope))
        // getAndSet swaps atomically, so each caller cancels exactly the task it displaced.
        val previous = running.getAndSet(current)
        if (previous != null) {
            val job = previous.job
            // Joining after cancel makes the previous action finish before this action starts.
            job.cancel(null)
            job.join()
        }
        try {
            return (third as suspend (Any?) -> Any?).invoke(current.value)
        } finally {
            // Clears the slot only if it still holds this task; the loop stops once the swap
            // succeeds or a newer task has replaced it, which is left in place.
            while (!running.compareAndSet(current, null) && running.get() === current) {
            }
        }
    }

    // Loads the user-visible installed apps with their icons and publishes them sorted on the main thread.
    private suspend fun loadInstalledApps() {
        val context = captured as Context
        val packageManager = context.packageManager
        val installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val list = ArrayList<AppInfo>()
        for (info in installedApplications) {
            // Skips this app itself and system apps that cannot be launched.
            val app = if (info.packageName == context.packageName
                || packageManager.getLaunchIntentForPackage(info.packageName) == null
                && (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            ) {
                null
            } else {
                val drawable = info.loadIcon(packageManager)
                val icon = if (drawable == null) {
                    null
                } else if (drawable is BitmapDrawable) {
                    BitmapImage(drawable.bitmap)
                } else {
                    // Other drawables are drawn onto a new bitmap at their intrinsic size; a
                    // drawable reporting a non-positive width or height, such as -1, gets a 1x1
                    // bitmap instead.
                    val bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                        Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                    } else {
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    }
                    val canvas = Canvas(bitmap)
                    // A drawable's bounds start empty, so without this nothing would be drawn.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    BitmapImage(bitmap)
                }
                AppInfo(info.loadLabel(packageManager).toString(), info.packageName, icon)
            }
            if (app != null) {
                list.add(app)
            }
        }
        // Sorting happens on the calling context; only the publish below switches to the main
        // dispatcher.
        val sorted = list.sortedWith(ChainedComparator(1, ChainedComparator(0, first as MutableValue)))
        // The sorted list and the values in second and third are handed to the publisher running
        // on the main dispatcher.
        Tasks.withContext(
            MainDispatcherHolder.dispatcher,
            AppListPublisher(sorted, second as MutableValue, third as MutableValue, null, 2)
        )
    }

    /**
     * Wraps the callback, drag state and config from the slots into one block run with the pointer
     * scope.
     */
    private suspend fun detectGestures(scope: PointerScope): Any? =
        Tasks.coroutineScope(
            GestureBlock(scope, first as (Any?) -> Any?, second as DragState, third as DragConfig, null)
        )

    // Reuses the cached text classifier or waits briefly for a new one, then runs the action with a time limit.
    private suspend fun classifyText(): Any? {
        val holder = second as TextClassifierHolder
        val lock = holder.lock
        // The lock lets only one caller at a time check or load the classifier.
        lock.lock()
        val classifier: TextClassifier?
        try {
            val cached = holder.classifier
            classifier = if (cached != null && !cached.isDestroyed) {
                cached
            } else {
                // A missing or destroyed classifier is replaced by loading within 300 ms; the cast
                // admits null, which is passed on.
                Tasks.withTimeLimit(300L, ClassifierLoader(holder, null, 2)) as TextClassifier?
            }
        } finally {
            lock.unlock(null)
        }
        // The action runs after the lock is released, under its own 200 ms limit, so slow
        // classification does not hold up other callers.
        return Tasks.withTimeLimit(200L, ClassifyTask(classifier, third as suspend (Any?) -> Any?, null))
    }

    // Animates to the new target unless it already is the target, then reports the current value.
    private suspend fun animateToTarget() {
        val animator = first as Animator
        val target = captured
        // Compared with ==, so an equal target returns early and the listener is not called.
        if (target == animator.target.value) {
            return
        }
        // The curve is read at call time, so a change before this invocation applies.
        animator.animateTo(target, (second as MutableValue).value as AnimationCurve)
        // The listener is read after animateTo returns, so it gets the value reached.
        val listener = (third as MutableValue).value as ((Any?) -> Any?)?
        listener?.invoke(animator.currentValue())
    }

    // Runs a callback every frame; while the scale is zero, waits until it changes before the next frame.
    private suspend fun runFrameLoop(scope: Scope): Any? {
        // scale starts at 1, and the FrameCallback receives the same reference, so it can change
        // it.
        val scale = Ref.FloatRef()
        scale.element = 1.0f
        while (true) {
            val onFrame = FrameCallback(second as MutableValue, third as FrameAnimation, scale, scope, 2)
            // Checked before every frame; when the FramePolicy key is present, the loop logs and
            // exits.
            if (coroutineContext[FramePolicy.KEY] != null) {
                FramePolicy.logStop()
                break
            }
            FrameClocks.frameClock(coroutineContext).awaitFrame(onFrame)
            // At scale 0, it suspends until the snapshot stream from the scope yields a first
            // value accepted by the lambda, instead of awaiting frames.
            if (scale.element == 0.0f) {
                Streams.first(SnapshotStream(SnapshotSource(ScopeLambda(15, scope), null)), AnimationLambda(2, null))
            }
        }
        // Reached only through the break above.
        return null
    }

    // Captures the requested area of the session and hands the captured bounds to the consumer.
    private suspend fun requestScrollImage() {
        val handler = captured as ScrollCaptureHandler
        val session = first as ScrollCaptureSession
        val rect = second as Rect
        // Both types list left, top, right and bottom, so the fields map one to one.
        val bounds = IntBounds(rect.left, rect.top, rect.right, rect.bottom)
        val area = ScrollCaptureHandler.captureArea(handler, session, bounds)
        (third as Consumer<Rect>).accept(RectConverters.toAndroidRect(area as IntBounds))
    }
}
