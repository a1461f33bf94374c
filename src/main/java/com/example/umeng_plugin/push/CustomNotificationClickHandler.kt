/*
 * Handles taps on Umeng notifications. Each overridden action logs, may let the superclass perform
 * its default action, and then sends an "onNotificationTapped" event to Flutter through
 * UmengPushManager. The event map merges the title, body, message id, extra entries and top-level
 * keys from the custom JSON string. Later sources overwrite earlier ones when keys clash.
 */
package com.example.umeng_plugin.push

import android.content.Context
import android.util.Log
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import org.json.JSONObject

/**
 * 自定义通知点击处理器
 * 用于处理用户点击推送通知的事件
 */
class CustomNotificationClickHandler : UmengNotificationClickHandler() {
    
    companion object {
        private const val TAG = "UmengClickHandler"
    }

    /**
     * This does not call super, so the only effect is the Flutter event.
     */
    override fun dealWithCustomAction(context: Context?, msg: UMessage?) {
        Log.d(TAG, "dealWithCustomAction")
        // 处理自定义动作
        handleNotificationClick(msg)
    }

    override fun openActivity(context: Context?, msg: UMessage?) {
        Log.d(TAG, "openActivity")
        // 打开指定的 Activity
        super.openActivity(context, msg)
        // The Flutter event is queued only after the superclass has finished opening the activity.
        handleNotificationClick(msg)
    }

    /**
     * Like openActivity and openUrl, this calls super, so the app is launched before the tap event
     * is sent.
     */
    override fun launchApp(context: Context?, msg: UMessage?) {
        Log.d(TAG, "launchApp")
        // 启动应用
        super.launchApp(context, msg)
        // 处理消息点击事件
        handleNotificationClick(msg)
    }

    override fun openUrl(context: Context?, msg: UMessage?) {
        Log.d(TAG, "openUrl")
        // 打开 URL
        super.openUrl(context, msg)
        handleNotificationClick(msg)
    }

    /**
     * 处理通知点击
     */
    private fun handleNotificationClick(msg: UMessage?) {
        // A null message produces no event, although the action's log line has already been
        // written.
        msg?.let { message ->
            Log.d(TAG, "通知被点击: ${message.title}")
            
            val data = mutableMapOf<String, Any?>()
            data["title"] = message.title
            data["body"] = message.text
            data["messageId"] = message.msg_id
            
            // 添加额外数据
            message.extra?.let { extra ->
                for (key in extra.keys) {
                    // Extra entries overwrite title, body and messageId when their keys match.
                    data[key] = extra[key]
                }
            }
            
            try {
                val customData = message.custom
                if (customData != null && customData.isNotEmpty()) {
                    val jsonObject = JSONObject(customData)
                    val keys = jsonObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Custom JSON keys are written last and so win every clash; for example,
                        // extra title="A" with custom {"title":"B"} sends title "B".
                        data[key] = jsonObject.opt(key)
                    }
                }
            } catch (e: Exception) {
                // On malformed JSON the keys already collected are kept and the event is still
                // sent. Unlike CustomMessageHandler, the raw string is not added.
                Log.e(TAG, "解析custom字段失败: ${e.message}")
            }
            
            // 通知 Flutter 端
            UmengPushManager.getInstance().invokeMethod("onNotificationTapped", mapOf(
                "data" to data,
                "messageId" to message.msg_id
            ))
        }
    }
}
