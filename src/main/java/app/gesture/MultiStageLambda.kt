/*
 * Runs one of eleven small coroutine bodies: waiting on an owner task scope, a pointer handler, a
 * plain suspend block, a long-press delay, interaction collection, bring-into-view, pending frame
 * actions, a frame ticker, a signal scope, a list scroll jump, or a spring animation. The kind
 * field picks the body, and captured holds the object it works on. A caller invokes the lambda
 * with a receiver and a completion. invoke calls create to build a fresh copy with the same kind
 * and captured object, then drives invokeSuspend on that copy. Each multi-step body sets label
 * before its suspending call, returns COROUTINE_SUSPENDED to yield, and finishes in the matching
 * label branch when the completion resumes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.gesture

import android.util.Log
import animation.Animations
import animation.AnimatorHolder
import animation.CurrentValueLambda
import channel.SignalHolder
import channel.SignalReceiver
import input.LocalViewConfig
import input.PointerInputNode
import input.ViewConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import node.InteractionCollector
import node.InteractionNode
import node.LongPressNode
import node.PendingActionNode
import node.ViewNode
import runtime.FrameBlock
import runtime.FrameClocks
import runtime.FrameTimeLambda
import scroll.ListState
import scroll.ScrollScope
import tasks.OwnerTask
import tasks.SuspendCalls
import tasks.WorkOwner

/**
 * Several two-argument suspend lambdas sharing one class; [kind] selects the body.
 * [label] is the resume state, except for kind 9 where it holds the target index.
 */
class MultiStageLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Fixed at construction and copied by create into each new instance. Any value outside 0 to 9
     * falls through to the animation body, which create rebuilds as kind 10.
     */
    val kind: Int
    /**
     * Kind 7 receives the scope from create's value argument and writes it back before each frame
     * wait, so a resume can read the scope again.
     */
    var captured: Any? = null
    /**
     * Starts at 0, and each multi-step body raises it just before a suspending call so the
     * following resume lands in the matching branch.
     */
    var label: Int = 0

    /**
     * The target index rides in label, so create must read label back and pass it here to carry
     * the index into the copy.
     */
    constructor(state: ListState, index: Int, completion: Continuation<Any?>?) :
        super(2, completion) {
        kind = 9
        captured = state
        label = index
    }

    /**
     * Used for kinds that capture a single object; create passes the kind number that matches each
     * cast.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, kind: Int) :
        super(2, completion) {
        this.kind = kind
        this.captured = captured
    }

    constructor(block: Function1<Continuation<Any?>, Any?>, completion: Continuation<Any?>?) :
        super(2, completion) {
        kind = 2
        captured = block
    }

    /**
     * Leaves captured null; create fills it with the receiver straight after. The arity goes
     * directly to SuspendLambda, and create passes 2.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) :
        super(arity, completion) {
        kind = 7
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val lambda = when (kind) {
            0 -> MultiStageLambda(captured as WorkOwner, continuation, 0)
            1 -> MultiStageLambda(captured as PointerInputNode, continuation, 1)
            2 -> MultiStageLambda(captured as Function1<Continuation<Any?>, Any?>, continuation)
            3 -> MultiStageLambda(captured as LongPressNode, continuation, 3)
            4 -> MultiStageLambda(captured as InteractionNode, continuation, 4)
            5 -> MultiStageLambda(captured as ViewNode, continuation, 5)
            6 -> MultiStageLambda(captured as PendingActionNode, continuation, 6)
            7 -> {
                val scopeLambda = MultiStageLambda(2, continuation)
                scopeLambda.captured = value
                scopeLambda
            }
            8 -> {
                MultiStageLambda(captured as SignalHolder, continuation, 8)
            }
            9 -> {
                MultiStageLambda(captured as ListState, label, continuation)
            }
            else -> {
                MultiStageLambda(captured as AnimatorHolder, continuation, 10)
            }
        }
        return lambda as Continuation<Unit>
    }

    /**
     * Kind 6 always reports suspension to the caller. Kind 9 always reports Unit and takes a
     * ScrollScope instead of a scope.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            6 -> {
                (create(p1 as CoroutineScope, p2 as Continuation<*>) as MultiStageLambda).invokeSuspend(Result.success(Unit))
                COROUTINE_SUSPENDED
            }
            9 -> {
                (create(p1 as ScrollScope, p2 as Continuation<*>) as MultiStageLambda).invokeSuspend(Result.success(Unit))
                Unit
            }
            else -> (create(p1 as CoroutineScope, p2 as Continuation<*>) as MultiStageLambda).invokeSuspend(Result.success(Unit))
        }
    }

    /**
     * A resume with an unexpected label for any multi-step kind logs the error and returns null.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                when (label) {
                    0 -> {
                        // Rethrows if this run was started or resumed with a failure, before any
                        // work begins.
                        result.getOrThrow()
                        val owner = captured as WorkOwner
                        label = 1
                        // label is already 1, so a later resume skips straight to finishing with
                        // Unit; a task that completes without suspending finishes here at once.
                        if (SuspendCalls.coroutineScope(OwnerTask(owner, null, 3), this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            1 -> {
                val node = captured as PointerInputNode
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Set to 2 before calling the handler. A resume at either 1 or 2 finishes
                        // the same way, with Unit.
                        label = 2
                        if (node.handler.invoke(node, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1, 2 -> result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            2 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        @Suppress("UNCHECKED_CAST")
                        val block = captured as Function1<Continuation<Any?>, Any?>
                        label = 1
                        // If the block returns without suspending, its value is dropped and the
                        // run ends with Unit.
                        if (block.invoke(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            3 -> {
                val node = captured as LongPressNode
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The timeout is read once per run, before the wait starts.
                        val timeout = (LocalViewConfig.current.value as ViewConfig).longPressTimeoutMillis()
                        label = 1
                        if (SuspendCalls.delay(timeout, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Reached both when delay returns at once and after a resume at label 1. A
                // cancelled delay resumes with a failure, which getOrThrow rethrows, so the
                // callback is skipped. A null onLongPress ends the run with nothing called.
                node.onLongPress?.invoke()
                return Unit
            }
            4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Fresh counters for each run, handed to the collector together with the
                        // node.
                        val presses = Ref.IntRef()
                        val hovers = Ref.IntRef()
                        val focuses = Ref.IntRef()
                        val node = captured as InteractionNode
                        val flow = node.interactionSource.interactions
                        val collector = InteractionCollector(presses, hovers, focuses, node, 2)
                        label = 1
                        // A collection that ends without suspending finishes with Unit at once;
                        // otherwise a resume at label 1 does.
                        if (SuspendCalls.collect(flow, collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }
                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            5 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val node = captured as ViewNode
                        label = 1
                        // The run ends with Unit once bringIntoView returns, either at once or
                        // through a resume at label 1.
                        if (ViewNode.bringIntoView(node, null, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            6 -> {
                // Trace: a first run at label 0 waits for a signal, and the resume at label 1
                // skips that wait and enters the loop. A non-null pendingAction then leads to a
                // frame wait at label 2. A resume at label 2 runs the action, and because
                // awaitFirst stays true, waits for the next signal before rechecking.
                val node = captured as PendingActionNode
                // Resuming at label 1 skips the first wait and goes straight to the loop
                var awaitFirst = true
                when (label) {
                    0 -> result.getOrThrow()
                    1 -> {
                        result.getOrThrow()
                        awaitFirst = false
                    }
                    2 -> {
                        result.getOrThrow()
                        node.pendingAction?.run()
                    }
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (awaitFirst) {
                    val channel = node.signals
                    // With no channel, the first wait is skipped and the loop starts at once.
                    if (channel != null) {
                        label = 1
                        if (channel.receive(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                while (true) {
                    if (node.pendingAction != null) {
                        // The frame wait runs only while node.pendingAction is non-null.
                        val frameBlock = FrameTimeLambda(11)
                        label = 2
                        if (FrameClocks.frameClock(context).withFrame(FrameBlock(frameBlock, 1), this) === COROUTINE_SUSPENDED) {
                            // break leaves the loop only to return COROUTINE_SUSPENDED; the later
                            // resume at label 2 runs the action in place of the call just below.
                            break
                        }
                        // Reached only when withFrame finished without suspending.
                        node.pendingAction?.run()
                    }
                    val channel = node.signals
                    if (channel != null) {
                        label = 1
                        if (channel.receive(this) === COROUTINE_SUSPENDED) {
                            break
                        }
                    }
                }
                // The loop is left only by break after a suspending call, so this body never
                // finishes with Unit.
                return COROUTINE_SUSPENDED
            }
            7 -> {
                val scope: CoroutineScope
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        scope = captured as CoroutineScope
                    }
                    1 -> {
                        // On resume, captured still holds the scope written before the frame wait.
                        scope = captured as CoroutineScope
                        result.getOrThrow()
                    }
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                while (true) {
                    // This is the only exit: the loop ends when the scope's context is no longer
                    // active.
                    if (!scope.coroutineContext.isActive) return Unit
                    // A fresh ticker for each frame: each pass waits one frame, then rechecks
                    // isActive.
                    val ticker = FrameTimeLambda(11)
                    captured = scope
                    label = 1
                    if (FrameClocks.frameClock(context).withFrame(ticker, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            8 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val channel = (captured as SignalHolder).signals
                        label = 1
                        // Returns whatever coroutineScope returns, whether the suspension marker
                        // or a value. A resume at label 1 returns the resumed value itself, so
                        // this kind passes its result through rather than Unit.
                        return SuspendCalls.coroutineScope(SignalReceiver(channel, null, 16), this)
                    }
                    1 -> return result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            9 -> {
                // This body never suspends, so it needs no label branches, and label stays free to
                // hold the index.
                result.getOrThrow()
                val state = captured as ListState
                val index = label
                val position = state.position
                // Example: at index 3, offset 0, with target 3, the prefetch is kept. At index 3
                // with offset 12, or at any other index, the prefetch job is cancelled and cleared
                // before the move.
                if (position.index.intValue() != index ||
                    position.offset.intValue() != 0) {
                    val prefetch = state.prefetch
                    prefetch.cancel()
                    prefetch.job = null
                }
                // The position always becomes the target index at offset 0, and the stored key is
                // cleared along with it.
                position.update(index, 0)
                position.key = null
                val remeasurement = state.remeasurement
                // Without a remeasurement, the position is still updated but nothing more is
                // triggered.
                if (remeasurement != null) {
                    // Runs only when a remeasurement is present.
                    remeasurement.remeasure()
                }
                return Unit
            }
            else -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val animator = (captured as AnimatorHolder).animator
                        // Animates the held animator toward 0 with a fixed spring. The run
                        // finishes with Unit once animateTo returns, either at once or through a
                        // resume at label 1.
                        val target = 0.0f
                        val curve = Animations.spring(0.0f, 400.0f, 0.5f, 1)
                        label = 1
                        if (Animations.animateTo(animator, target, curve, CurrentValueLambda(19), this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> {
                        Log.e("MultiStageLambda", "call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
        }
    }
}
