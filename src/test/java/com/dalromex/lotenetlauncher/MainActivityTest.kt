/*
 * Checks MainActivity one behaviour per test under Robolectric, and each test builds its own
 * activity on the shared application and its external files folder. start() runs the whole
 * lifecycle up to resume, while two tests stop after create() to see what creation alone sets up.
 * Before each test the FileProvider root cache is cleared. The local startedIntents drops the
 * permission request, so the assertions see only launches, uninstalls and installer intents.
 */
package com.dalromex.lotenetlauncher

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder where the activity keeps the APK; !! fails the test when external storage is
     * missing.
     */
    private val folder = app.getExternalFilesDir(null)!!
    /**
     * Listed in the order the activity requests them, since the test compares the lists item by
     * item.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES)

    @Before
    fun forgetFileProviderRoots() = LauncherHost.forgetFileProviderRoots()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The intents that the activity started, oldest first, leaving out the permission request. */
    private fun startedIntents(activity: MainActivity) = LauncherHost.startedIntents(activity)
        .filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    @Test
    fun startOpensFullScreenWithDownloadReceiver() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Masked so that other visibility flags don't matter: both bits must be set.
        val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        })
    }

    @Test
    fun missingPermissionsAreAskedWithCode300AndGrantedOnesAreNot() {
        // No permissions are granted yet, so the first start requests all three.
        val request = shadowOf(start()).lastRequestedPermission
        assertEquals(300, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*permissions)
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun installedTargetShowsItsLabelAndIcon() {
        val icon = LauncherHost.installTarget("Lotenet")
        val activity = start()
        assertEquals("Lotenet", activity.appNameTxt.text.toString())
        // The same drawable instance, not a copy, becomes the button's background.
        assertSame(icon, activity.buttonLotenet.background)
        assertEquals(View.VISIBLE, activity.buttonLotenet.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
        // Nothing is launched until the button is tapped.
        assertEquals(emptyList<Intent>(), startedIntents(activity))
    }

    @Test
    fun tapOnTheButtonStartsTheTargetsLaunchIntent() {
        LauncherHost.installTarget("Lotenet")
        val activity = start()
        activity.buttonLotenet.performClick()
        // single() fails on zero intents or on several, so the tap must launch exactly one.
        val launch = startedIntents(activity).single()
        assertEquals(Intent.ACTION_MAIN, launch.action)
        assertEquals(LauncherHost.TARGET_PACKAGE, launch.component!!.packageName)
    }

    @Test
    fun legacyLabelStartsTheTargetsUninstall() {
        LauncherHost.installTarget("LotenetSoft")
        // With this label the start alone, with no tap, leads to one DELETE intent for the target
        // package.
        val uninstall = startedIntents(start()).single()
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.lotenetsoft", uninstall.data.toString())
    }

    @Test
    fun missingTargetShowsDownloadStateAndClearsASeveralFileFolder() {
        // Two files with any names; after the start the folder must be empty.
        File(folder, "old.apk").writeText("old")
        File(folder, "partial.tmp").writeText("partial")
        val activity = start()
        assertEquals("Descargando Lotenet", activity.appNameTxt.text.toString())
        assertEquals(View.INVISIBLE, activity.buttonLotenet.visibility)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        assertTrue(activity.progressBar.isIndeterminate)
        assertEquals(emptyList<String>(), folder.list()!!.toList())
    }

    @Test
    fun keptApkOpensTheInstaller() {
        // Only the name counts here: the content is no real APK, yet the activity starts no
        // download and opens the installer.
        File(folder, "Lotenet.apk").writeText("apk")
        val activity = start()
        assertEquals(false, activity.downloading)
        LauncherHost.assertInstallerOpenedOnApk(startedIntents(activity).single())
    }

    @Test
    fun downloadCompleteBroadcastWithIdZeroOpensTheInstaller() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        File(folder, "Lotenet.apk").writeText("apk")
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // An id of 7 leads to nothing; the receiver runs only when the looper is idled.
        app.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Intent>(), startedIntents(activity))

        // putExtra on the same intent replaces the id with 0, which opens the installer and shows
        // the completion toast.
        app.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        LauncherHost.assertInstallerOpenedOnApk(startedIntents(activity).single())
        assertEquals("Descarga completa Lotenet.apk", ShadowToast.getTextOfLatestToast())
    }
}
