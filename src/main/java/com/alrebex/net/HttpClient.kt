/*
 * Blocking HTTP over HttpURLConnection plus a Glide image prefetch: every HTTP call ends in
 * request, which rewrites the host with resolve and turns a non-2xx code or any exception into
 * null. getJson and postJson add parse on top, so callers get null alike for network, HTTP and
 * unreadable-JSON failures; ping and pingAll send GETs through TimerUtil.execute and drop the
 * answer.
 */
package com.alrebex.net

import com.alrebex.Const
import com.alrebex.SdkCore
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.bumptech.glide.Glide
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object HttpClient {

    /**
     * Read on every resolve call, so setting it redirects later requests and image prefetches.
     */
    const val SERVER_PROPERTY = "alrebex.server"

    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 15_000
    private const val IMAGE_TIMEOUT_SECONDS = 30L

    /**
     * Matches the scheme, case ignored, plus everything up to the first '/', '?' or '#', port
     * included.
     */
    private val hostPattern = Regex("^https?://[^/?#]*", RegexOption.IGNORE_CASE)

    /**
     * Replaces scheme and host of [url] by the server set in the system property [SERVER_PROPERTY].
     */
    fun resolve(url: String): String {
        val server = System.getProperty(SERVER_PROPERTY)
        if (server.isNullOrEmpty()) {
            return url
        }
        val match = hostPattern.find(url) ?: return url
        return server.trimEnd('/') + url.substring(match.range.last + 1)
    }

    fun getJson(url: String, params: Map<String, Any?> = emptyMap()): JSONObject? {
        return parse(get(url, params))
    }

    fun postJson(url: String, body: JSONObject): JSONObject? {
        return parse(post(url, body))
    }

    fun ping(url: String) {
        if (url.isEmpty()) {
            return
        }
        TimerUtil.execute {
            request("GET", url, null)
        }
    }

    /**
     * Text that parses as a JSON array is pinged entry by entry, skipping empty entries; any other
     * text is pinged as one URL.
     */
    fun pingAll(urls: String?) {
        if (urls.isNullOrEmpty()) {
            return
        }
        val array = try {
            JSONArray(urls)
        } catch (e: JSONException) {
            null
        }
        if (array == null) {
            ping(urls)
            return
        }
        for (i in 0 until array.length()) {
            array.optString(i).takeIf { it.isNotEmpty() }?.let { ping(it) }
        }
    }

    /**
     * Blocks up to IMAGE_TIMEOUT_SECONDS; true only when Glide delivered the file, while any
     * exception, a timeout included, gives false.
     */
    fun prefetchImage(url: String): Boolean {
        if (url.isEmpty()) {
            return false
        }
        return try {
            Glide.with(SdkCore.getInstance().context)
                .downloadOnly()
                .load(resolve(url))
                .submit()
                .get(IMAGE_TIMEOUT_SECONDS, TimeUnit.SECONDS) != null
        } catch (e: Exception) {
            RXLogUtil.d("prefetch image failed: $url, $e")
            false
        }
    }

    /**
     * Blocking GET; the answer's text, or null on a network or HTTP failure.
     */
    private fun get(url: String, params: Map<String, Any?>): String? {
        // Null values are dropped; keys and values are form-encoded in UTF-8, so a space becomes
        // '+'.
        val query = params.filterValues { it != null }.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8")
        }
        val fullUrl = when {
            query.isEmpty() -> url
            url.contains("?") -> "$url&$query"
            else -> "$url?$query"
        }
        return request("GET", fullUrl, null)
    }

    /**
     * Blocking POST of a JSON body; the answer's text, or null on a network or HTTP failure.
     */
    fun post(url: String, body: JSONObject): String? {
        return request("POST", url, body.toString())
    }

    private fun parse(text: String?): JSONObject? {
        if (text == null) {
            return null
        }
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            RXLogUtil.d("unreadable answer: $text")
            null
        }
    }

    /**
     * Declared outside try so finally can disconnect even when a step after opening throws.
     */
    private fun request(method: String, url: String, body: String?): String? {
        var connection: HttpURLConnection? = null
        return try {
            // resolve is applied here, so every request of this object, pings included, follows
            // SERVER_PROPERTY.
            connection = URL(resolve(url)).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.setRequestProperty("User-Agent", Const.WebViewConfig.userAgent)
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading the code sends the request; a non-2xx answer returns null without reading
            // its body, and finally still disconnects.
            val code = connection.responseCode
            if (code !in 200..299) {
                RXLogUtil.d("http $method $url answered $code")
                return null
            }
            // The whole body is read into memory and decoded as UTF-8, whatever charset the server
            // names.
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            RXLogUtil.d("http $method $url failed: $e")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
