/*
 * Shows installed app labels in a ListView. An AppLoadingJob fills an observable list on a
 * background dispatcher; the main-thread coroutine then reads that list and sets an adapter.
 */
package app.launcher

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.onboarding.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import runtime.MutableValue

// The start: loads the installed apps off the main thread and lists their labels.
class LauncherActivity : Activity() {
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        val apps = MutableValue(emptyList<AppInfo>())
        val job = AppLoadingJob(this, MutableValue(emptySet<String>()), apps, MutableValue(true), 3)
        MainScope().launch {
            // Suspends until the job returns on Dispatchers.Default, so the list is read only
            // afterwards.
            withContext(Dispatchers.Default) { job(null) }
            // The cast throws if the job leaves anything other than a List of AppInfo.
            val labels = (apps.value as List<AppInfo>).map { it.label }
            list.adapter = ArrayAdapter(this@LauncherActivity, android.R.layout.simple_list_item_1, labels)
        }
    }
}
