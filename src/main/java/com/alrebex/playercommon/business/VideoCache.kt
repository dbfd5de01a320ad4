package com.alrebex.playercommon.business

import android.net.Uri
import com.alrebex.SdkCore
import com.alrebex.net.HttpClient
import com.alrebex.rcommonlib.utils.RXLogUtil
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Video files fetched ahead of the show, kept in the cache folder.
 */
object VideoCache {

    private const val TIMEOUT = 15_000

    private fun fileOf(url: String): File {
        // The file name is the 32-character MD5 hex of the URL, so each URL maps to one file and
        // no URL characters reach the path.
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(File(SdkCore.getInstance().getContext().cacheDir, "rx_video"), name)
    }

    /**
     * Downloads the video unless it is cached already. Blocking: never on the main thread.
     * @return false when the video can't be had within the time-outs
     */
    fun fetch(url: String): Boolean {
        if (url.isEmpty()) {
            return false
        }
        val file = fileOf(url)
        // An existing file counts as complete, since only the rename of a finished download
        // creates it.
        if (file.exists()) {
            return true
        }
        var connection: HttpURLConnection? = null
        return try {
            // The name comes from the unresolved URL, as in uriOf, so both look up the same file.
            connection = URL(HttpClient.resolve(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // Any answer other than 200 is a failure, and nothing is written.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return false
            }
            file.parentFile?.mkdirs()
            // The download is written to a .part file and then renamed, so an interrupted download
            // never sits under the final name.
            val part = File(file.path + ".part")
            connection.inputStream.use { input ->
                part.outputStream().use { input.copyTo(it) }
            }
            // The result is whether the rename succeeded.
            part.renameTo(file)
        } catch (e: IOException) {
            RXLogUtil.d("video fetch failed: ${e.message}")
            false
        } finally {
            connection?.disconnect()
        }
    }

    /** The cached file when there is one, else the video's own URL. */
    fun uriOf(url: String): Uri {
        val file = fileOf(url)
        return if (file.exists()) Uri.fromFile(file) else Uri.parse(HttpClient.resolve(url))
    }
}
