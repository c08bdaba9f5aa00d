package dispatch

import kotlinx.coroutines.Dispatchers

// The main thread's dispatcher.
object MainDispatcherHolder {
    val dispatcher = Dispatchers.Main
}
