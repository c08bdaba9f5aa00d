package androidx.lifecycle

import android.util.Log
import j0.h_2
import kotlin.coroutines.Continuation

// Logs that the frame policy stopped a frame loop.
object l_2 {
    fun j() {
        Log.w("lifecycle", "frame loop stopped by the frame policy")
    }
}

// Kind 3: runs the owner's block with the scope it is given.
class q_2(private val owner: h_2, completion: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = owner.block(scope)
}
