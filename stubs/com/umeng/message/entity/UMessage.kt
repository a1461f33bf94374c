// Stand-in for the push service's message (outside code no registry here serves), read from a
// flat JSON object: title, text, msg_id, custom, extra, url, activity.
package com.umeng.message.entity

import org.json.JSONObject

class UMessage(json: JSONObject) {
    val title: String? = json.text("title")
    val text: String? = json.text("text")
    val msg_id: String? = json.text("msg_id")
    val custom: String? = json.text("custom")
    val url: String? = json.text("url")
    val activity: String? = json.text("activity")
    val extra: Map<String, String>? = json.optJSONObject("extra")?.let { extra ->
        extra.keys().asSequence().associateWith { extra.optString(it) }
    }

    private companion object {
        fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
    }
}
