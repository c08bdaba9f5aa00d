package a2

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import input.PointerScope
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// The pointer-input node: its handler runs block on the node.
class o0_2(block: suspend (Any?) -> Any?) : PointerScope() {
    val t = PointerInputEventHandler { scope, completion -> block.startCoroutineUninterceptedOrReturn(scope, completion) }
}
