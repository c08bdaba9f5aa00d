package q5

import android.graphics.Rect
import o.m0
import kotlin.coroutines.Continuation

// Brings a node's view, or a rect of it, on screen.
object a_2 {
    fun k(node: m0, rect: Rect?, completion: Continuation<Any?>): Any? {
        val view = node.view
        view.requestRectangleOnScreen(rect ?: Rect(0, 0, view.width, view.height))
        return Unit
    }
}
