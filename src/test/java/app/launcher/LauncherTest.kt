/*
 * Checks, under Robolectric, that installed apps are loaded into shared values and shown in the
 * launcher's list. Before each test, three packages are registered with the shadow package
 * manager: two have a MAIN/LAUNCHER activity and one is flagged as a system app without one. Each
 * test then starts loading and pumps the paused main looper with idleMainUntil until the work
 * posted there has finished, and only then checks the results.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.ListView
import app.onboarding.AppInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.MutableValue
import kotlin.concurrent.thread

// Idles the paused main looper until done() holds.
fun idleMainUntil(done: () -> Boolean) {
    // The ten-second deadline bounds the wait, so a condition that never turns true ends the loop
    // and lets the caller's assertions fail instead of hanging.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        // Work posted to the main looper runs only when the shadow looper is idled here.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the background thread time to post more work before the next pass.
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun installApps() {
        install("com.example.zeta", "zeta", launchable = true, system = false)
        install("com.example.system", "System", launchable = false, system = true)
        install("com.example.alpha", "Alpha", launchable = true, system = false)
    }

    /**
     * The label comes from nonLocalizedLabel. Only launchable packages get an activity named
     * "<name>.Main" with a MAIN action and LAUNCHER category, which is the filter a query for
     * launchable activities matches.
     */
    private fun install(name: String, label: String, launchable: Boolean, system: Boolean) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        if (launchable) {
            val activity = ComponentName(name, "$name.Main")
            packageManager.addActivityIfNotPresent(activity)
            packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
    }

    @Test
    fun loadsLaunchableAppsSelectedFirstOnMainThread() {
        val apps = MutableValue(null)
        val loading = MutableValue(true)
        // The selected set holds only zeta, so zeta is expected first even though it sorts after
        // alpha.
        val job = AppLoadingJob(context, MutableValue(setOf("com.example.zeta")), apps, loading, 3)
        var done = false
        // The job runs on its own thread so that this thread stays free to pump the main looper.
        thread {
            runBlocking { job(null) }
            done = true
        }
        Thread.sleep(500)
        // Loading is expected to stay true after half a second because the main looper has not
        // been idled yet.
        assertEquals(true, loading.value)
        idleMainUntil { done }
        @Suppress("UNCHECKED_CAST")
        val list = apps.value as List<AppInfo>
        // The system package has no launcher activity and is absent. Zeta comes before alpha only
        // because it is selected.
        assertEquals(listOf("com.example.zeta", "com.example.alpha"), list.map { it.packageName })
        list.forEach { assertNotNull(it.icon) }
        assertEquals(false, loading.value)
    }

    @Test
    fun startShowsInstalledApps() {
        // This relies on the test app's own launch intent resolving to LauncherActivity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LauncherActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, launch).setup().get()
        val list = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        idleMainUntil { list.adapter != null }
        // With nothing selected, the labels come back as "Alpha" then "zeta", and the system
        // package is again missing.
        assertEquals(listOf("Alpha", "zeta"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }
}
