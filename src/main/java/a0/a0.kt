package a0

import a6.c_2
import animation.Animator
import kotlinx.coroutines.flow.FlowCollector
import o.Interaction
import o.g0_2
import o5.r_2
import kotlin.coroutines.Continuation

// Kind 2: counts the open press, hover and focus interactions and sets the node's flags.
class l0_2(private val press: r_2, private val hover: r_2, private val focus: r_2, private val node: g0_2, kind: Int) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (value) {
            Interaction.PRESS -> press.a++
            Interaction.RELEASE -> press.a--
            Interaction.HOVER_ENTER -> hover.a++
            Interaction.HOVER_EXIT -> hover.a--
            Interaction.FOCUS -> focus.a++
            Interaction.UNFOCUS -> focus.a--
        }
        node.pressed = press.a > 0
        node.hovered = hover.a > 0
        node.focused = focus.a > 0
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
