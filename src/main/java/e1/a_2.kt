package e1

// Kind 1: hands the frame time to block.
class a_2(private val block: (Long) -> Any?, kind: Int) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? = block(frameTime)
}
