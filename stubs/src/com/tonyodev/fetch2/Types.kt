// Stand-in for Fetch's request, download and listener types (com.tonyodev.fetch2), not served by
// any registry here: only the members that MainActivity uses.
package com.tonyodev.fetch2

enum class Priority { NORMAL, HIGH }

enum class NetworkType { ALL }

enum class Error { NONE, REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR, FAILED_TO_ENQUEUE_REQUEST }

class Request(val url: String, val file: String) {
    /**
     * Stored but never read in this stub; Fetch starts higher-priority downloads first.
     */
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
    val headers = mutableMapOf<String, String>()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}

class Download(val request: Request) {
    val file get() = request.file
    var error = Error.NONE
    var progress = 0
}

open class AbstractFetchListener {
    open fun onCompleted(download: Download) {}
    open fun onError(download: Download, error: Error, throwable: Throwable?) {}
    open fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
}
