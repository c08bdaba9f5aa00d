package j0

// An owner of work.
class h_2(val block: suspend (Any?) -> Any?)
