/*
 * Draws a requested area of a view into a scroll-capture session's surface and returns the area
 * actually drawn, clamped to the view.
 */
package capture

import android.view.ScrollCaptureSession
import android.view.View
import geometry.IntBounds
import kotlin.math.max
import kotlin.math.min

// Captures areas of a view for scroll capture.
class ScrollCaptureHandler(val view: View) {
    companion object {
        fun captureArea(handler: ScrollCaptureHandler, session: ScrollCaptureSession, bounds: IntBounds): IntBounds {
            val view = handler.view
            // Bounds (−10, 20, 500, 900) on a 300×600 view become (0, 20, 300, 600).
            val area = IntBounds(max(bounds.left, 0), max(bounds.top, 0), min(bounds.right, view.width), min(bounds.bottom, view.height))
            val canvas = session.surface.lockCanvas(null)
            // Shifting by the area's top-left corner puts that corner at the surface origin.
            canvas.translate(-area.left.toFloat(), -area.top.toFloat())
            view.draw(canvas)
            session.surface.unlockCanvasAndPost(canvas)
            return area
        }
    }
}
