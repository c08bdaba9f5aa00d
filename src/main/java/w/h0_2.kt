package w

// Holds an animator.
class h0_2(val b: animation.Animator)
