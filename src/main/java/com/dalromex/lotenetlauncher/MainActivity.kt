/*
 * Runs a full-screen launcher that shows one button for a fixed target activity and, when that
 * activity cannot be resolved, fetches and installs its package instead. Each onResume asks for
 * storage and install permissions, then calls setupLauncherButton; a failed lookup throws and
 * switches the screen to a progress state. In that branch an APK already in the app's external
 * files directory goes straight to the system installer, otherwise a single Fetch download is
 * enqueued and downloadCallback installs the file when it completes. The downloading and
 * launcherReady flags are shared by these paths so that setup and downloads are not repeated.
 */
package com.dalromex.lotenetlauncher

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.OnClickListener
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Func

import kotlinx.android.synthetic.main.activity_main.*

import pub.devrel.easypermissions.EasyPermissions

import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Set true just before a download is enqueued and reset on every completion or failure path;
     * onResume skips enqueueing while it is true and installApk does nothing while it is true, so
     * it must be cleared before installApk is called.
     */
    var downloading = false
    /**
     * Becomes true once the launcher button is set up; after that, onResume only reapplies the
     * full-screen flags and skips the permission check, lookup and download.
     */
    private var launcherReady = false
    private val apkFileName = "Lotenet.apk"
    /**
     * Holds the Fetch instance of the current download so the listener callbacks can close it when
     * the download ends.
     */
    private var downloadFetch: Fetch? = null


    /**
     * Resolves the explicit component and loads its icon; when the activity is not installed,
     * resolveActivity returns null and the !! throws, which callers use as the not-installed
     * signal.
     */
    private fun getActivityIcon(context: Context, packageName: String, activityName: String): Drawable {
        val pm = context.packageManager
        val intent = Intent()
        intent.component = ComponentName(packageName, activityName)
        val info = pm.resolveActivity(intent, 0)
        return info!!.loadIcon(pm)
    }

    /**
     * Same lookup as getActivityIcon but returns the label, so it throws in the same
     * missing-activity case.
     */
    private fun getActivityLabel(context: Context, packageName: String, activityName: String): String {
        val pm = context.packageManager
        val intent = Intent()
        intent.component = ComponentName(packageName, activityName)
        val info = pm.resolveActivity(intent, 0)
        return info!!.loadLabel(pm).toString()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to EasyPermissions for the request made in onResume with code 300.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        // Applied here as well as in onCreate so the screen is full-screen again each time the
        // activity returns to the foreground.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        Log.d("PRUEBA","resume waiting: $downloading " + 0 )
            if(!launcherReady){

                // REQUEST_INSTALL_PACKAGES is asked for only on API 23 and newer; older devices
                // get the two storage permissions only.
                val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.REQUEST_INSTALL_PACKAGES
                    )
                } else {
                    arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
                // The request does not block, so the setup below runs at once whether or not the
                // permissions have been granted yet.
                if (!EasyPermissions.hasPermissions(this, *perms)) {
                    EasyPermissions.requestPermissions(this, getString(R.string.write_file), 300, *perms)
                }
        try {
            // Throws when the target activity cannot be resolved; on success the button is shown
            // and later resumes skip this whole block.
            setupLauncherButton()
            showDownloadState(false)
            launcherReady =true
        }catch (e: Exception){
            launcherReady =false
            showDownloadState(true)
            val destination = getExternalFilesDir(null)
            Log.d("LAUNCHER","ARCHIVOS ENCONTRADOS::${destination!!.listFiles()!!.size}")
            // Clear leftovers when more than one file is present
            if(destination.listFiles()!!.size>1) {
                // For example, the APK plus one partial file are both deleted, so the check below
                // finds no APK and a fresh download starts; a single file is kept.
                destination.listFiles()!!.forEach { archivo ->
                    archivo.delete()
                }
            }
           // Target path for both the existing-APK check and the download.
           val apk = File(destination, apkFileName)
            try {
                // A second lookup used only as a probe: if it succeeds nothing else happens on
                // this resume, and if it throws, the catch installs or downloads the package.
                val appIcon = getActivityIcon(baseContext, "com.lotenetsoft", "com.lotenetsoft.lotenet.MainActivity")
                val appName = getActivityLabel(baseContext, "com.lotenetsoft", "com.lotenetsoft.lotenet.MainActivity")
            }catch (e:Exception){
                e.printStackTrace()
                // An APK left by an earlier finished download is installed directly instead of
                // being fetched again.
                if(apk.exists()){
                    installApk(apk)
                }else{
                    if(!downloading) {
                        downloading = true
                        // Builds a Fetch configuration that allows one concurrent download under a
                        // fixed namespace.
                        val fetchConfiguration = FetchConfiguration.Builder(this)
                                .setDownloadConcurrentLimit(1)
                                .setNamespace("LibGlobalFetchLib")
                        val fetch = Fetch.getInstance(fetchConfiguration.build())
                        downloadFetch = fetch
                        val url = "https://updates.example:9393/app_apk"
                        // Writes straight to the apk path, so a completed file is found by the
                        // apk.exists() check on a later resume.
                        val request = Request(url, apk.path)
                        request.priority = Priority.HIGH
                        request.networkType = NetworkType.ALL
                        request.addHeader("clientKey", "YOUR_CLIENT_KEY")
                        // The listener, not the enqueue callbacks, handles completion, progress
                        // and download errors.
                        fetch.addListener(downloadCallback)
                        // The success callback does nothing; the failure callback covers a
                        // rejected enqueue by resetting the flag, closing Fetch and removing any
                        // file at the target path so the next resume can try again.
                        fetch.enqueue(request, Func { }, Func {
                            downloading = false
                            fetch.close()
                            if(apk.exists()){
                                apk.delete()
                            }
                        })
                    }
                }
            }
        }
            }

    }
    /**
     * Listens for DownloadManager completion broadcasts from onCreate until onDestroy; it acts
     * only when the broadcast's id equals 0, and then installs the APK from the files directory.
     */
    private val downloadReceiver = object: BroadcastReceiver(){

        override fun onReceive(context: Context, intent: Intent) {
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1)
            Log.d("LAUNCHER","Descarga terminada ID:$downloadId")
            if (0L == downloadId){
                downloading=false
                val destination = getExternalFilesDir(null)
                val apkToInstall = "${destination!!.path}/$apkFileName"
                val file = File(apkToInstall)
                installApk(file)
                Toast.makeText(this@MainActivity,"Descarga completa $apkFileName", Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * Fetch listener attached to the download enqueued in onResume.
     */
    private val downloadCallback = object : AbstractFetchListener() {
        override fun onCompleted(download: Download) {
            super.onCompleted(download)
            Log.d("TestActivity", "Completed ")
            Toast.makeText(this@MainActivity,"Descarga completa $apkFileName",Toast.LENGTH_SHORT).show()
            // Cleared before installApk is called, because installApk does nothing while
            // downloading is true.
            downloading =false
            downloadFetch?.close()
            val file =File(download.file)
            if(file.exists()){
                installApk(file)
            }
        }

        // Resets the flag and deletes the partial file, so the next onResume finds no APK and
        // enqueues a new download.
        override fun onError(download: Download, error: Error, throwable: Throwable?) {

            Log.d("TestActivity", "Error: ${download.error}")
            val file = File(download.file)
            downloading = false
            downloadFetch?.close()
            if(file.exists()){
                file.delete()
            }
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            Log.d("TestActivity", "Progress: ${download.progress}")


        }
    }
    /**
     * Opens the system package installer for file; it does nothing when the file is missing or a
     * download is still marked as running, and an exception from startActivity is only printed.
     */
    @SuppressLint("MissingPermission")
    private fun installApk(file: File){
        if(file.exists() && !downloading){
            val installIntent = Intent(Intent.ACTION_VIEW)
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri: Uri
            // Up to API 21 a plain file URI is used; newer versions get a content URI from
            // FileProvider, whose authority must match a provider declared as packageName plus
            // .fileProvider.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                uri = Uri.fromFile(file)
            } else {
                uri = FileProvider.getUriForFile(baseContext,packageName + ".fileProvider",file)
            }
            // The APK MIME type makes ACTION_VIEW resolve to the package installer, and the read
            // grant lets it open the content URI.
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
            try {
                    startActivity(installIntent)

            }catch(e:java.lang.Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * waiting true shows the indeterminate progress bar and makes the button INVISIBLE, which
     * keeps its space in the layout; false removes the bar and shows the button. The label text
     * changes only when waiting.
     */
    private fun showDownloadState(waiting: Boolean){
        var visDownload = if(waiting) View.VISIBLE else View.GONE
        var visButton = if(waiting) View.INVISIBLE else View.VISIBLE

        if(waiting) appNameTxt.text = "Descargando Lotenet"
        buttonLotenet.visibility = visButton
        progressBar.visibility = visDownload
        progressBar.isIndeterminate = true
    }

    /**
     * Fills the button with the target activity's icon and label and makes it launch the package;
     * both lookups throw when the activity is missing, which onResume relies on.
     */
    fun setupLauncherButton(){
        val appIcon = getActivityIcon(baseContext, "com.lotenetsoft", "com.lotenetsoft.lotenet.MainActivity")
        var appName = getActivityLabel(baseContext, "com.lotenetsoft", "com.lotenetsoft.lotenet.MainActivity")
        Log.d("LAUNCHER","appName appName $appName")

        // When the label equals this exact string, a system uninstall request for the same package
        // is started, and the button is still filled in afterwards.
        if(appName == "LotenetSoft"){
            val packageNameToUninstall = "com.lotenetsoft"
            val intent = Intent(Intent.ACTION_DELETE)
            intent.data = Uri.parse("package:$packageNameToUninstall")
            startActivity(intent)
        }
        appNameTxt.text = appName
        buttonLotenet.background = appIcon
        buttonLotenet.setOnClickListener(object:OnClickListener{
            override fun onClick(v: View?) {
                try {
                    // Any exception from resolving or starting the launch intent is printed, and
                    // the launcher stays open.
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.lotenetsoft")
                    startActivity(launchIntent)
                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        // Registered for the activity's whole life; onDestroy unregisters the same receiver.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE) )
        Log.d("LAUNCHER","ON CREATE")
    }

    override fun onDestroy() {
        // Paired with the registration in onCreate.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }


}
