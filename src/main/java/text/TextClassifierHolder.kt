package text

import android.content.Context
import android.view.textclassifier.TextClassifier
import kotlinx.coroutines.sync.Mutex

// Keeps the text classifier of a context.
class TextClassifierHolder(val context: Context) {
    val lock = Mutex()
    var classifier: TextClassifier? = null
}
