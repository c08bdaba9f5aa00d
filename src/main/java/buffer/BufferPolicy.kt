package buffer

// What a full buffer does.
typealias BufferPolicy = kotlinx.coroutines.channels.BufferOverflow
