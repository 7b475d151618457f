// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here:
// it downloads each request's URL over HTTP(S), with the request's headers, into the request's file,
// off the main thread and no more at once than the configured limit, and tells the listeners on
// the main thread. Only the members that MainActivity uses.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class FetchConfiguration(val context: Context, val downloadConcurrentLimit: Int, val namespace: String) {

    class Builder(private val context: Context) {
        private var downloadConcurrentLimit = 1
        private var namespace = context.packageName

        fun setDownloadConcurrentLimit(limit: Int) = apply { downloadConcurrentLimit = limit }

        fun setNamespace(namespace: String) = apply { this.namespace = namespace }

        fun build() = FetchConfiguration(context.applicationContext, downloadConcurrentLimit, namespace)
    }
}

class Fetch private constructor(configuration: FetchConfiguration) {

    /**
     * The namespace only names the worker threads in this stub; in Fetch it also keys the
     * instance's download database, so nothing here survives between instances.
     */
    private val executor = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit) { runnable ->
        Thread(runnable, configuration.namespace).apply { isDaemon = true }
    }
    private val listeners = CopyOnWriteArraySet<AbstractFetchListener>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun addListener(listener: AbstractFetchListener) = apply { listeners.add(listener) }

    /** Lets queued downloads finish, takes no more, and drops the listeners. */
    fun close() {
        executor.shutdown()
        listeners.clear()
    }

    fun enqueue(request: Request, onQueued: Func<Request>?, onRefused: Func<Error>?) = apply {
        val queued = try {
            URL(request.url).protocol.startsWith("http").also { http ->
                if (http) executor.execute { download(Download(request)) }
            }
        } catch (e: Exception) {
            false
        }
        mainThread.post { if (queued) onQueued?.call(request) else onRefused?.call(Error.FAILED_TO_ENQUEUE_REQUEST) }
    }

    private fun download(download: Download) {
        val request = download.request
        try {
            // This stub always downloads from the first byte and overwrites the file, unlike
            // Fetch, which keeps partial downloads and resumes them when the server allows.
            val connection = URL(request.url).openConnection() as HttpURLConnection
            request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                return fail(download, Error.REQUEST_NOT_SUCCESSFUL, null)
            }
            val total = connection.contentLengthLong
            val start = System.currentTimeMillis()
            var done = 0L
            connection.inputStream.use { input ->
                FileOutputStream(request.file).use { output ->
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        done += read
                        val progress = if (total > 0) (done * 100 / total).toInt() else -1
                        if (progress != download.progress) {
                            val bytesPerSecond = done * 1000 / maxOf(1L, System.currentTimeMillis() - start)
                            val eta = if (total > 0) (total - done) * 1000 / maxOf(1L, bytesPerSecond) else -1L
                            download.progress = progress
                            tell { it.onProgress(download, eta, bytesPerSecond) }
                        }
                        read = input.read(buffer)
                    }
                }
            }
            download.progress = 100
            tell { it.onCompleted(download) }
        } catch (e: IOException) {
            fail(download, Error.UNKNOWN_IO_ERROR, e)
        }
    }

    private fun fail(download: Download, error: Error, throwable: Throwable?) {
        download.error = error
        tell { it.onError(download, error, throwable) }
    }

    private fun tell(call: (AbstractFetchListener) -> Unit) {
        mainThread.post { listeners.forEach(call) }
    }

    companion object {
        fun getInstance(configuration: FetchConfiguration) = Fetch(configuration)
    }
}
