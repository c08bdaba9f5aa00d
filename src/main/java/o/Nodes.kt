package o

import a6.c_2
import android.view.View
import kotlinx.coroutines.flow.MutableSharedFlow

// A node with a long-press callback.
class f0_2(val P: (() -> Unit)?)

// What happens to an interactive node.
enum class Interaction { PRESS, RELEASE, HOVER_ENTER, HOVER_EXIT, FOCUS, UNFOCUS }

// Sends a node's interactions.
class InteractionSource {
    val a = MutableSharedFlow<Interaction>()
}

// A node that shows its pressed, hovered and focused state.
class g0_2(val r: InteractionSource) {
    var pressed = false
    var hovered = false
    var focused = false
}

// A node of a view.
class m0(val view: View)

// A node with a pending action and a signal channel.
class z0_2 {
    var w: Any? = null
    var B: c_2? = null
}

// A pending action.
class l1_2(private val action: () -> Unit) {
    fun d() = action()
}
