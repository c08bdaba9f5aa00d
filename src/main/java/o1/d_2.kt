package o1

import android.util.Log

// Reports an error.
object d_2 {
    fun k(message: String) {
        Log.e("o1", message)
    }
}
