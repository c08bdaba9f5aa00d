package geometry

// Integer edges of an area.
data class IntBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
