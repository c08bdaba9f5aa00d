package app.gesture

import app.launcher.Stream
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flow

// Kind 3: drops values while predicate is true.
class StreamOperator(kind: Int, upstream: Stream, predicate: suspend (Any?) -> Any?) :
    Stream by upstream.dropWhile({ predicate(it) == true })

// Runs source for each collector.
class SnapshotStream(source: suspend (Any?) -> Any?) : Stream by flow({ source(this) })
