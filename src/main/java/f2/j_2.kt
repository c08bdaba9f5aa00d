package f2

import runtime.MutableValue

// Reads locals for a node.
object j_2 {
    fun h(node: Any?, local: MutableValue): Any? = local.value
}
