package androidx.compose.ui.input.pointer

import input.PointerScope
import kotlin.coroutines.Continuation

// Runs pointer input on a scope; written here, as Compose UI for Android is not served.
fun interface PointerInputEventHandler {
    fun invoke(scope: PointerScope, completion: Continuation<Any?>): Any?
}
