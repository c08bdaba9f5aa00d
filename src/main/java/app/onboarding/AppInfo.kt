package app.onboarding

import graphics.BitmapImage
import runtime.MutableValue

// An installed app that the launcher lists.
data class AppInfo(val label: String, val packageName: String, val icon: BitmapImage?)

// Kind 0: the selected packages first. Kind 1: the captured order, then by label ignoring case.
class ChainedComparator(private val kind: Int, private val captured: Any?) : Comparator<AppInfo> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: AppInfo, b: AppInfo): Int =
        if (kind == 0) {
            val selected = (captured as MutableValue).value as Collection<Any?>
            compareValues(a.packageName !in selected, b.packageName !in selected)
        } else {
            val order = (captured as Comparator<AppInfo>).compare(a, b)
            if (order != 0) order else a.label.compareTo(b.label, ignoreCase = true)
        }
}
