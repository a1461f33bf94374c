/*
 * Turns incoming Umeng push messages into maps and forwards them to Flutter as "onMessageReceived"
 * events through the shared UmengPushManager singleton. Notification messages go through the
 * superclass first, then their title, body, id and extra entries are copied. Custom pass-through
 * messages carry a JSON string whose top-level keys become entries. The isBackground flag is false
 * for notifications and true for custom messages.
 */
package com.example.umeng_plugin.push

import android.content.Context
import android.util.Log
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage
import org.json.JSONObject

/**
 * 自定义消息处理器
 * 用于处理推送消息
 */
class CustomMessageHandler : UmengMessageHandler() {
    
    companion object {
        private const val TAG = "UmengMessageHandler"
    }
    
    override fun dealWithNotificationMessage(context: Context?, msg: UMessage?) {
        // Superclass handling runs first, and the Flutter event is built only after it returns.
        super.dealWithNotificationMessage(context, msg)
        msg?.let { message ->
            Log.d(TAG, "收到通知消息: ${message.title}")
            
            val data = mutableMapOf<String, Any?>()
            data["title"] = message.title
            data["body"] = message.text
            data["messageId"] = message.msg_id
            
            // 添加额外数据
            message.extra?.let { extra ->
                for (key in extra.keys) {
                    // Extra entries are written after title, body and messageId, so an extra key
                    // named "title" replaces the message title in the event.
                    data[key] = extra[key]
                }
            }
            
            UmengPushManager.getInstance().invokeMethod("onMessageReceived", mapOf(
                "data" to data,
                "isBackground" to false,
                "messageId" to message.msg_id
            ))
        }
    }
    
    override fun dealWithCustomMessage(context: Context?, msg: UMessage?) {
        msg?.let { message ->
            Log.d(TAG, "收到透传消息: ${message.custom}")
            
            val data = mutableMapOf<String, Any?>()
            data["messageId"] = message.msg_id
            
            // 解析自定义数据
            try {
                val customData = message.custom
                // A null or empty custom string skips parsing and leaves only messageId; for
                // example, custom {"a":1} gives data {messageId, a=1}.
                if (customData != null && customData.isNotEmpty()) {
                    val jsonObject = JSONObject(customData)
                    val keys = jsonObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // opt keeps each value's JSON type, so numbers and booleans are not turned
                        // into strings.
                        data[key] = jsonObject.opt(key)
                    }
                }
            } catch (e: Exception) {
                // If the custom string is not valid JSON, the raw string is sent under "custom"
                // and the event still goes out.
                data["custom"] = message.custom
                Log.e(TAG, "解析透传消息失败: ${e.message}")
            }
            
            UmengPushManager.getInstance().invokeMethod("onMessageReceived", mapOf(
                "data" to data,
                "isBackground" to true,
                "messageId" to message.msg_id
            ))
        }
    }
}
