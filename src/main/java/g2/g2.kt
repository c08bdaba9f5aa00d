package g2

import android.view.ViewConfiguration
import runtime.MutableValue

// The view configuration.
class o2_2 {
    fun c(): Long = ViewConfiguration.getLongPressTimeout().toLong()
}

// The local that carries the view configuration.
object l1_2 {
    val s = MutableValue(o2_2())
}
