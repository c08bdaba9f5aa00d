package tasks

import kotlinx.coroutines.CoroutineScope

// A coroutine scope handed to blocks.
class Scope(scope: CoroutineScope) : CoroutineScope by scope {
    fun context() = coroutineContext
}
