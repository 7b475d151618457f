/*
 * Besides the test that prints what the screen shows, the companion object holds helpers that
 * DownloadTest and MainActivityTest share; they keep no state and work only through Robolectric's
 * shadows. installTarget must run before the activity is built, since its first screen already
 * shows the label and icon. forgetFileProviderRoots runs before each activity is built.
 * startedIntents drains the queue of started intents. waitForDownload pumps the main looper so
 * that callbacks posted from download threads reach the activity.
 */
package com.dalromex.lotenetlauncher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: Robolectric hosts the app here, and this class does only the device's part (README).
 * It installs the target app when -Dtarget.label is given, starts MainActivity from its launcher
 * intent, taps the button when the target is there, waits for a download that the activity starts,
 * and prints what the screen shows, the latest toast and the intents that the activity started.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherHost {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val label = System.getProperty("target.label")
        if (label != null) installTarget(label)
        // The launcher intent is resolved from the app's manifest, so the class started is
        // whatever the manifest marks as launcher; !! fails when there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
        // The button is tapped only with the target installed, where the tests expect the tap to
        // start its launch intent.
        if (label != null) activity.buttonLotenet.performClick()
        // Called even when nothing is downloading; it idles the looper at least once, so posted
        // work runs before the printing.
        waitForDownload(activity)
        println("appNameTxt: ${activity.appNameTxt.text}")
        println("buttonLotenet: ${visibility(activity.buttonLotenet)}")
        println("progressBar: ${visibility(activity.progressBar)}")
        if (ShadowToast.shownToastCount() > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        startedIntents(activity).forEach {
            println("intent: action=${it.action} data=${it.data} type=${it.type} component=${it.component?.flattenToShortString()}")
        }
    }

    private fun visibility(view: View) = when (view.visibility) {
        View.VISIBLE -> "visible"
        View.INVISIBLE -> "invisible"
        else -> "gone"
    }

    companion object {
        const val TARGET_PACKAGE = "com.lotenetsoft"

        /** Installs the target app with the given label, an icon and a launch intent; returns the icon. */
        fun installTarget(label: String): Drawable {
            val component = ComponentName(TARGET_PACKAGE, "com.lotenetsoft.lotenet.MainActivity")
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // A fresh drawable, so tests can use assertSame to check that this very instance
            // becomes the button's background.
            val icon = ColorDrawable(0xFF2E7D32.toInt())
            packageManager.addActivityIfNotPresent(component).apply {
                nonLocalizedLabel = label
                // Icon resource id 1, which addDrawableResolution below maps to the drawable; the
                // two ids must agree.
                this.icon = 1
            }
            packageManager.addDrawableResolution(TARGET_PACKAGE, 1, icon)
            // A MAIN and LAUNCHER filter lets getLaunchIntentForPackage find the target.
            packageManager.addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            return icon
        }

        /** FileProvider keeps the roots of the first test's folders in a static cache: a new test drops them. */
        fun forgetFileProviderRoots() {
            // The private static field is reached by reflection; once the map is cleared,
            // FileProvider builds its roots again from the current test's folders.
            val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            (cache.get(null) as MutableMap<*, *>).clear()
        }

        /** The intents that the activity started, oldest first (Robolectric hands the newest first). */
        fun startedIntents(activity: Activity) =
            generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()

        /** Checks that the intent opens the installer on the APK in the app's external files folder. */
        fun assertInstallerOpenedOnApk(intent: Intent) {
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The authority, the root name apk and the file name, as FileProvider builds the
            // content URI for the kept APK.
            assertEquals("content://com.dalromex.lotenetlauncher.fileProvider/apk/Lotenet.apk", intent.data.toString())
        }

        /** Runs the main looper until the activity's download, if any, has ended (30 s at most). */
        fun waitForDownload(activity: MainActivity) {
            val end = System.currentTimeMillis() + 30_000
            do {
                // Posts from download threads wait in the main looper's queue; the sleep gives
                // them time to arrive, and idle() runs them.
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            } while (activity.downloading && System.currentTimeMillis() < end)
        }
    }
}
