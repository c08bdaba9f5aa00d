package graphics

import android.graphics.Bitmap
import android.graphics.Rect
import geometry.IntBounds

// An icon's bitmap.
class BitmapImage(val bitmap: Bitmap)

// Turns bounds into Android rects.
object RectConverters {
    fun toAndroidRect(bounds: IntBounds) = Rect(bounds.left, bounds.top, bounds.right, bounds.bottom)
}
