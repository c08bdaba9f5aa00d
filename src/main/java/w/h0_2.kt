package w

// Holds an animator.
class h0_2(val b: m.j_2)
