package a0

import a6.c_2
import animation.Animator
import kotlinx.coroutines.flow.FlowCollector
import o.Interaction
import o.g0_2
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// Kind 2: counts the open press, hover and focus interactions and sets the node's flags.
class l0_2(
    private val press: Ref.IntRef,
    private val hover: Ref.IntRef,
    private val focus: Ref.IntRef,
    private val node: g0_2,
    kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (value) {
            Interaction.PRESS -> press.element++
            Interaction.RELEASE -> press.element--
            Interaction.HOVER_ENTER -> hover.element++
            Interaction.HOVER_EXIT -> hover.element--
            Interaction.FOCUS -> focus.element++
            Interaction.UNFOCUS -> focus.element--
        }
        node.pressed = press.element > 0
        node.hovered = hover.element > 0
        node.focused = focus.element > 0
    }
}

// Kind 16: receives the next value of the channel.
class t0_2(private val channel: c_2, completion: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = channel.channel.receive()
}

// Kind 19: the animator's current value.
class l_2(kind: Int) : (Animator) -> Any? {
    override fun invoke(animator: Animator): Any? = animator.currentValue()
}
