package d4

// Holds a signal channel.
class a_2(val f: a6.c_2)
