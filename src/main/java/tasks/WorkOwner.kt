package tasks

import kotlin.coroutines.Continuation

// An owner of work.
class WorkOwner(val block: suspend (Any?) -> Any?)

// Kind 3: runs the owner's block with the scope it is given.
class OwnerTask(private val owner: WorkOwner, completion: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = owner.block(scope)
}
