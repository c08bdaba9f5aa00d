package v

import kotlinx.coroutines.Job
import s0.b1_2

// A list's scroll state.
class p_2(val e: ScrollPosition, val n: PrefetchState, val k: Remeasurement?) : q.i1_2

// The first item's index and offset, and the key it had.
class ScrollPosition(index: Int, offset: Int) {
    val b = b1_2(index)
    val c = b1_2(offset)
    var d: Any? = null

    fun b(index: Int, offset: Int) {
        b.value = index
        c.value = offset
    }
}

// The running prefetch.
class PrefetchState {
    var b: Any? = null

    fun c() {
        (b as Job?)?.cancel()
    }
}

// Asks for a new layout.
class Remeasurement(private val onRemeasure: () -> Unit) {
    fun k() = onRemeasure()
}
