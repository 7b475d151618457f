/*
 * Drives MainActivity's APK download against a server process started for each test on port 9393.
 * The server serves the bytes of the temporary file served and logs every request into serverLog.
 * Setup blocks until the port accepts connections and teardown ends the process, so each test gets
 * a fresh server and a fresh log. A test sets the outcome only through served: once written it is
 * downloaded, and while it is absent every request gets 404.
 */
package com.dalromex.lotenetlauncher

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import kotlin.random.Random

/** The APK download, against the update server stand-in (stubs/UpdateServer.java) running on this machine. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    /**
     * Deleted at once, so the name is unique but the server answers 404 until a test writes the
     * file.
     */
    private val served = File.createTempFile("served", ".apk").apply { delete() }
    private val serverLog = File.createTempFile("update-server", ".log")
    private lateinit var server: Process

    @Before
    fun startUpdateServer() {
        LauncherHost.forgetFileProviderRoots()
        // Uses the java of the running JVM, which runs the .java source directly; the relative
        // path needs the project folder as the working directory.
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/UpdateServer.java", "9393", served.path)
            .redirectErrorStream(true).redirectOutput(serverLog).start()
        val end = System.currentTimeMillis() + 30_000
        // Tries to connect every 100 ms for up to 30 s; on timeout the assertion fails and shows
        // the server's output.
        while (runCatching { Socket("localhost", 9393).close() }.isFailure) {
            assertTrue("update server did not start: " + serverLog.readText(), System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    @After
    fun stopUpdateServer() {
        server.destroy()
        // Waiting for the exit frees port 9393 before the next test's server binds it.
        server.waitFor()
        served.delete()
    }

    /**
     * Keeps only request lines such as GET /app_apk clientKey=abc and drops the server's startup
     * line.
     */
    private fun requests() = serverLog.readLines().filter { it.startsWith("GET /app_apk") }

    @Test
    fun missingApkIsDownloadedThenInstalled() {
        val bytes = Random.nextBytes(100_000)
        served.writeBytes(bytes)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        LauncherHost.waitForDownload(activity)

        assertArrayEquals(bytes, File(activity.getExternalFilesDir(null), "Lotenet.apk").readBytes())
        assertEquals(listOf("GET /app_apk clientKey=YOUR_CLIENT_KEY"), requests())
        assertEquals("Descarga completa Lotenet.apk", ShadowToast.getTextOfLatestToast())
        LauncherHost.assertInstallerOpenedOnApk(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun refusedDownloadLeavesNoFileAndALaterResumeStartsAnother() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        LauncherHost.waitForDownload(activity)
        assertFalse(File(activity.getExternalFilesDir(null), "Lotenet.apk").exists())
        assertEquals(0, ShadowToast.shownToastCount())

        // The resume starts a second download at once, before any looper idling; the log then
        // holds the refused request and this one.
        controller.pause().resume()
        assertTrue(activity.downloading)
        LauncherHost.waitForDownload(activity)
        assertEquals(2, requests().size)
    }
}
