package runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// An observable value: each write bumps the shared change counter.
open class MutableValue(initial: Any?) {
    var value: Any? = initial
        set(value) {
            field = value
            changes.update { it + 1 }
        }

    companion object {
        val changes = MutableStateFlow(0L)
    }
}

// An observable Int.
class MutableIntValue(initial: Int) : MutableValue(initial) {
    fun intValue() = value as Int
}
