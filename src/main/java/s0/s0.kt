package s0

import runtime.MutableValue

// An observable Int.
class b1_2(initial: Int) : MutableValue(initial) {
    fun f() = value as Int
}
