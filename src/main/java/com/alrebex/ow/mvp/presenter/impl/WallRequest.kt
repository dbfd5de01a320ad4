package com.alrebex.ow.mvp.presenter.impl

import com.alrebex.RXSDK
import com.alrebex.net.HttpClient
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.entity.OWConfig
import org.json.JSONObject

/**
 * The requests the wall's screens send for the user (blocking: off the main thread).
 */
internal object WallRequest {

    /** POSTs the app id, the user id and [fields] to [url]; the answer, null when the server can't be reached. */
    fun post(url: String, config: OWConfig?, vararg fields: Pair<String, Any?>): JSONObject? {
        // The config's app id, else the SDK's; the user id is read at each call.
        val body = JSONObject()
            .put("app_id", config?.appId ?: RXSDK.appId)
            .put("user_id", RXWallImpl.getInstance().userId)
        // org.json put replaces existing keys, so a field can override app_id or user_id; a null
        // value removes the key.
        fields.forEach { (key, value) -> body.put(key, value) }
        return HttpClient.postJson(url, body)
    }

    /** The "data" object of a successful (code 0) answer. */
    fun data(answer: JSONObject?): JSONObject? {
        // A missing "code" reads as -1, a failure; so does a code 0 answer without a "data"
        // object.
        return answer?.takeIf { it.optInt("code", -1) == 0 }?.optJSONObject("data")
    }
}
