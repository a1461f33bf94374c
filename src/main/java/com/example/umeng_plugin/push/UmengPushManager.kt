/*
 * A process-wide singleton holds the Flutter MethodChannel and the Umeng PushAgent; both handlers
 * reach it through getInstance. setup must supply the channel before events can reach Flutter,
 * because until then the posted calls are dropped. initPush creates the agent, installs both
 * handlers and registers the device. The alias and tag methods run only once an agent exists.
 * Results return through callbacks, and every log line is also forwarded to Flutter as "onLog".
 */
package com.example.umeng_plugin.push

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.api.UPushTagCallback
import com.umeng.message.common.inter.ITagManager
import io.flutter.plugin.common.MethodChannel

/**
 * 推送管理器
 * 处理友盟推送的注册、回调等逻辑
 */
class UmengPushManager private constructor() {
    
    companion object {
        private const val TAG = "UmengPushManager"
        
        @Volatile
        private var instance: UmengPushManager? = null
        
        fun getInstance(): UmengPushManager {
            // Double-checked locking on the @Volatile field ensures that only one instance is
            // created across threads.
            return instance ?: synchronized(this) {
                instance ?: UmengPushManager().also { instance = it }
            }
        }
    }
    
    /**
     * This stays null until setup is called, and invokeMethod quietly skips sending while it is
     * null.
     */
    private var channel: MethodChannel? = null
    private var pushAgent: PushAgent? = null
    /**
     * This is set only on registration success, so getDeviceToken returns null before that point.
     */
    private var deviceToken: String? = null
    /**
     * The flag becomes true only in onSuccess, so a failed registration can be retried by calling
     * initPush again.
     */
    private var isInitialized = false
    /**
     * Flutter channel calls must run on the platform (main) thread, so every outgoing event is
     * posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 设置方法通道
     */
    fun setup(methodChannel: MethodChannel) {
        this.channel = methodChannel
        log("✅ UmengPushManager 已设置")
    }
    
    /**
     * 初始化推送
     */
    fun initPush(context: Context, callback: (Boolean) -> Unit) {
        // A second call after a successful registration reports true at once, without registering
        // again.
        if (isInitialized) {
            log("⚠️ 推送已初始化，跳过")
            callback(true)
            return
        }
        
        try {
            pushAgent = PushAgent.getInstance(context)
            pushAgent?.messageHandler = CustomMessageHandler()
            pushAgent?.notificationClickHandler = CustomNotificationClickHandler()
            
            pushAgent?.register(object : UPushRegisterCallback {
                override fun onSuccess(token: String?) {
                    deviceToken = token
                    isInitialized = true
                    // Only the first 20 characters are logged because log output is also sent to
                    // Flutter; the full token goes out through onTokenRefresh.
                    log("✅ 推送注册成功，Token: ${token?.take(20)}...")
                    
                    // 通知 Flutter 端获取到 token
                    token?.let {
                        // A null token still counts as success, but no onTokenRefresh event is
                        // sent.
                        invokeMethod("onTokenRefresh", mapOf("token" to it))
                    }
                    
                    callback.invoke(true)
                }
                
                override fun onFailure(code: String?, msg: String?) {
                    log("❌ 推送注册失败: $code - $msg")
                    callback.invoke(false)
                }
            })
        } catch (e: Exception) {
            log("❌ 推送初始化异常: ${e.message}")
            callback.invoke(false)
        }
    }
    
    /**
     * 设置别名
     */
    fun setAlias(alias: String, aliasType: String, callback: (Boolean) -> Unit) {
        // The guard checks pushAgent, not isInitialized, so the call goes ahead even after a
        // failed registration; without an agent the callback gets false at once.
        if (pushAgent == null) {
            log("❌ 推送未初始化，无法设置别名")
            callback.invoke(false)
            return
        }
        
        pushAgent?.setAlias(alias, aliasType, UPushAliasCallback { isSuccess, message ->
            log("设置别名 ${if (isSuccess) "成功" else "失败"}: $message")
            callback.invoke(isSuccess)
        })
    }
    
    /**
     * 移除别名
     */
    fun removeAlias(alias: String, aliasType: String, callback: (Boolean) -> Unit) {
        if (pushAgent == null) {
            log("❌ 推送未初始化，无法移除别名")
            callback.invoke(false)
            return
        }
        
        pushAgent?.deleteAlias(alias, aliasType, UPushAliasCallback { isSuccess, message ->
            log("移除别名 ${if (isSuccess) "成功" else "失败"}: $message")
            callback.invoke(isSuccess)
        })
    }
    
    /**
     * 添加标签
     */
    fun addTags(tags: List<String>, callback: (Boolean) -> Unit) {
        if (pushAgent == null) {
            log("❌ 推送未初始化，无法添加标签")
            callback.invoke(false)
            return
        }
        
        // The list is spread into varargs, so an empty list passes no tags.
        pushAgent?.tagManager?.addTags(object : UPushTagCallback<ITagManager.Result> {
            override fun onMessage(isSuccess: Boolean, result: ITagManager.Result?) {
                log("添加标签 ${if (isSuccess) "成功" else "失败"}")
                callback.invoke(isSuccess)
            }
        }, *tags.toTypedArray())
    }
    
    /**
     * 移除标签
     */
    fun removeTags(tags: List<String>, callback: (Boolean) -> Unit) {
        if (pushAgent == null) {
            log("❌ 推送未初始化，无法移除标签")
            callback.invoke(false)
            return
        }
        
        pushAgent?.tagManager?.deleteTags(object : UPushTagCallback<ITagManager.Result> {
            override fun onMessage(isSuccess: Boolean, result: ITagManager.Result?) {
                log("移除标签 ${if (isSuccess) "成功" else "失败"}")
                callback.invoke(isSuccess)
            }
        }, *tags.toTypedArray())
    }
    
    /**
     * 获取标签列表
     */
    fun getTags(callback: (List<String>) -> Unit) {
        if (pushAgent == null) {
            log("❌ 推送未初始化，无法获取标签")
            callback.invoke(emptyList())
            return
        }
        
        pushAgent?.tagManager?.getTags(object : UPushTagCallback<List<String>> {
            override fun onMessage(isSuccess: Boolean, result: List<String>?) {
                // isSuccess is ignored, so a failure with a null result looks the same as having
                // no tags: an empty list.
                callback.invoke(result ?: emptyList())
            }
        })
    }
    
    /**
     * 获取设备 Token
     */
    fun getDeviceToken(): String? = deviceToken
    
    /**
     * 检查是否有推送权限
     */
    fun isNotificationEnabled(context: Context): Boolean {
        return try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // On failure the method falls back to true.
            manager.areNotificationsEnabled()
        } catch (e: Exception) {
            true // 默认返回true
        }
    }
    
    /**
     * 发送消息到 Flutter
     */
    fun invokeMethod(method: String, arguments: Map<String, Any?>) {
        // Posting lets callers use any thread, and the main looper keeps the events in the order
        // they were posted.
        mainHandler.post {
            channel?.invokeMethod(method, arguments)
        }
    }
    
    private fun log(message: String) {
        Log.d(TAG, message)
        // Before setup, log messages appear only in logcat, because the onLog event finds no
        // channel.
        invokeMethod("onLog", mapOf("message" to message))
    }
}
