package app.onboarding

import android.view.textclassifier.TextClassificationManager
import text.TextClassifierHolder
import kotlin.coroutines.Continuation

// Kind 2: takes the context's text classifier and keeps it in the holder.
class ClassifierLoader(private val holder: TextClassifierHolder, completion: Continuation<Any?>?, kind: Int) :
    suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? {
        val classifier = holder.context.getSystemService(TextClassificationManager::class.java)?.textClassifier
        holder.classifier = classifier
        return classifier
    }
}
