package scroll

import kotlinx.coroutines.Job
import runtime.MutableIntValue

// The scroll scope.
interface ScrollScope

// A list's scroll state.
class ListState(val position: ScrollPosition, val prefetch: PrefetchState, val remeasurement: Remeasurement?) : ScrollScope

// The first item's index and offset, and the key it had.
class ScrollPosition(index: Int, offset: Int) {
    val index = MutableIntValue(index)
    val offset = MutableIntValue(offset)
    var key: Any? = null

    fun update(index: Int, offset: Int) {
        this.index.value = index
        this.offset.value = offset
    }
}

// The running prefetch.
class PrefetchState {
    var job: Job? = null

    fun cancel() {
        job?.cancel()
    }
}

// Asks for a new layout.
class Remeasurement(private val onRemeasure: () -> Unit) {
    fun remeasure() = onRemeasure()
}
