package o5

// A counter cell.
class r_2 {
    var a = 0
}
