package node

import android.graphics.Rect
import android.view.View
import channel.SignalChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// A node with a long-press callback.
class LongPressNode(val onLongPress: (() -> Unit)?)

// What happens to an interactive node.
enum class Interaction { PRESS, RELEASE, HOVER_ENTER, HOVER_EXIT, FOCUS, UNFOCUS }

// Sends a node's interactions.
class InteractionSource {
    val interactions = MutableSharedFlow<Interaction>()
}

// A node that shows its pressed, hovered and focused state.
class InteractionNode(val interactionSource: InteractionSource) {
    var pressed = false
    var hovered = false
    var focused = false
}

// Kind 2: counts the open press, hover and focus interactions and sets the node's flags.
class InteractionCollector(
    private val press: Ref.IntRef,
    private val hover: Ref.IntRef,
    private val focus: Ref.IntRef,
    private val node: InteractionNode,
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

// A node of a view.
class ViewNode(val view: View) {
    companion object {
        // Brings rect of the node's view, or the whole view, on screen.
        fun bringIntoView(node: ViewNode, rect: Rect?, completion: Continuation<Any?>): Any? {
            val view = node.view
            view.requestRectangleOnScreen(rect ?: Rect(0, 0, view.width, view.height))
            return Unit
        }
    }
}

// A node with a pending action and a signal channel.
class PendingActionNode {
    var pendingAction: PendingAction? = null
    var signals: SignalChannel? = null
}

// A pending action.
class PendingAction(private val action: () -> Unit) {
    fun run() = action()
}
