package drag

// How far a pointer moves before a drag starts.
class DragConfig(val touchSlop: Float)

// The dragged offset and whether a drag is on.
class DragState {
    var offset = 0f
    var dragging = false
}
