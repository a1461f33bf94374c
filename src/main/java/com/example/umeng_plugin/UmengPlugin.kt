/*
 * Bridges Flutter method-channel calls to the Umeng analytics and push SDKs on Android.
 * onAttachedToEngine registers this one handler on both the "umeng_plugin" and "umeng_push_plugin"
 * channels, so onMethodCall dispatches purely by method name whichever channel carried it; the
 * push channel is also handed to the UmengPushManager singleton. The analytics calls logEvent,
 * page tracking, user ID and user properties refuse to run until initUmeng has succeeded, which is
 * tracked by isInitialized, while getDeviceId, setPrivacyAgreement and the push calls skip that
 * check. Every path replies through its Result, with push calls replying from the manager's
 * callback.
 */
package com.example.umeng_plugin

import android.content.Context
import com.example.umeng_plugin.push.UmengPushManager
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class UmengPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine, like pushChannel and context, so any use before attachment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var pushChannel: MethodChannel
    private lateinit var context: Context
    /**
     * Becomes true only after every step of initUmeng's try block finishes; nothing here sets it
     * back to false, not a later failed initUmeng and not onDetachedFromEngine.
     */
    private var isInitialized = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "umeng_plugin")
        // Both channels share this handler, so their method names form one namespace: "logEvent"
        // sent on the push channel is handled exactly as on the analytics channel.
        channel.setMethodCallHandler(this)
        
        // 初始化推送channel
        pushChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "umeng_push_plugin")
        pushChannel.setMethodCallHandler(this)
        
        // The application context, not an activity, is kept for every SDK call for as long as the
        // plugin is attached.
        context = flutterPluginBinding.applicationContext
        
        // 设置推送管理器与Flutter通信
        UmengPushManager.getInstance().setup(pushChannel)
    }

    /**
     * Names outside the list get notImplemented; "getDeviceToken" is answered inline with whatever
     * the manager returns, with no init check and no error path.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // 基础功能
            "initUmeng" -> initUmeng(call, result)
            "logEvent" -> logEvent(call, result)
            "onPageStart" -> onPageStart(call, result)
            "onPageEnd" -> onPageEnd(call, result)
            "setUserId" -> setUserId(call, result)
            "clearUserId" -> clearUserId(result)
            "setUserProperties" -> setUserProperties(call, result)
            "getDeviceId" -> getDeviceId(result)
            "setPrivacyAgreement" -> setPrivacyAgreement(call, result)
            
            // 推送功能
            "initPush" -> initPush(result)
            "setAlias" -> setAlias(call, result)
            "removeAlias" -> removeAlias(call, result)
            "addTags" -> addTags(call, result)
            "removeTags" -> removeTags(call, result)
            "getTags" -> getTags(result)
            "requestPermission" -> requestPermission(result)
            "isPermissionGranted" -> isPermissionGranted(result)
            "setBadge" -> setBadge(call, result)
            "getDeviceToken" -> result.success(UmengPushManager.getInstance().getDeviceToken())
            
            else -> result.notImplemented()
        }
    }

    /**
     * Only appKey is mandatory. channel falls back to "default", isDebug to false, and a missing
     * messageSecret is passed to UMConfigure.init as null. preInit runs before init with the same
     * key and channel.
     */
    private fun initUmeng(call: MethodCall, result: Result) {
        val appKey = call.argument<String>("appKey")

        if (appKey == null) {
            result.error("INVALID_ARGUMENT", "appKey is required", null)
            return
        }

        val channel = call.argument<String>("channel") ?: "default"
        val isDebug = call.argument<Boolean>("isDebug") ?: false
        val messageSecret = call.argument<String>("messageSecret")

        try {
            // 预初始化
            UMConfigure.preInit(context, appKey, channel)
            
            // 正式初始化
            UMConfigure.init(
                context,
                appKey,
                channel,
                UMConfigure.DEVICE_TYPE_PHONE,
                messageSecret
            )
            
            // 设置调试模式
            UMConfigure.setLogEnabled(isDebug)
            
            // 设置场景类型
            MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL)
            
            // 设置会话时长
            MobclickAgent.setSessionContinueMillis(30 * 1000L) // 30秒
            
            // 设置页面收集模式为手动
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
            
            isInitialized = true
            result.success(true)
        } catch (e: Exception) {
            // A failure leaves isInitialized as it was, so a previously successful setup still
            // lets analytics calls through.
            result.error("INIT_ERROR", "Failed to initialize Umeng: ${e.message}", null)
        }
    }

    /**
     * Chooses the SDK call by properties: a missing or empty map, such as {}, goes to onEvent with
     * just the ID, while {"count": 1} goes to onEventObject with the map.
     */
    private fun logEvent(call: MethodCall, result: Result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "Umeng not initialized", null)
            return
        }

        val eventId = call.argument<String>("eventId")

        if (eventId == null) {
            result.error("INVALID_ARGUMENT", "eventId is required", null)
            return
        }

        // The cast is unchecked; values arrive as whatever types the channel codec decoded from
        // Dart.
        val properties = call.argument<Map<String, Any?>>("properties")

        try {
            if (properties.isNullOrEmpty()) {
                MobclickAgent.onEvent(context, eventId)
            } else {
                MobclickAgent.onEventObject(context, eventId, properties)
            }
            result.success(null)
        } catch (e: Exception) {
            result.error("LOG_EVENT_ERROR", "Failed to log event: ${e.message}", null)
        }
    }

    /**
     * Forwards pageName unchanged; onPageEnd below takes the same key, so Dart should send
     * matching names for a start and its end.
     */
    private fun onPageStart(call: MethodCall, result: Result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "Umeng not initialized", null)
            return
        }

        val pageName = call.argument<String>("pageName")
        if (pageName == null) {
            result.error("INVALID_ARGUMENT", "pageName is required", null)
            return
        }

        try {
            MobclickAgent.onPageStart(pageName)
            result.success(null)
        } catch (e: Exception) {
            result.error("PAGE_START_ERROR", "Failed to start page: ${e.message}", null)
        }
    }

    private fun onPageEnd(call: MethodCall, result: Result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "Umeng not initialized", null)
            return
        }

        val pageName = call.argument<String>("pageName")
        if (pageName == null) {
            result.error("INVALID_ARGUMENT", "pageName is required", null)
            return
        }

        try {
            MobclickAgent.onPageEnd(pageName)
            result.success(null)
        } catch (e: Exception) {
            result.error("PAGE_END_ERROR", "Failed to end page: ${e.message}", null)
        }
    }

    /**
     * Sign-in stands for setting the user ID; clearUserId undoes it with onProfileSignOff.
     */
    private fun setUserId(call: MethodCall, result: Result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "Umeng not initialized", null)
            return
        }

        val userId = call.argument<String>("userId")
        if (userId == null) {
            result.error("INVALID_ARGUMENT", "userId is required", null)
            return
        }

        try {
            MobclickAgent.onProfileSignIn(userId)
            result.success(null)
        } catch (e: Exception) {
            result.error("SET_USER_ID_ERROR", "Failed to set user ID: ${e.message}", null)
        }
    }

    private fun clearUserId(result: Result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "Umeng not initialized", null)
            return
        }

        try {
            MobclickAgent.onProfileSignOff()
            result.success(null)
        } catch (e: Exception) {
            result.error("CLEAR_USER_ID_ERROR", "Failed to clear user ID: ${e.message}", null)
        }
    }

    private fun setUserProperties(call: MethodCall, result: Result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "Umeng not initialized", null)
            return
        }

        // Each entry is forwarded with its own userProfile call. An empty map makes no calls and
        // still succeeds. If one call throws, the earlier entries have already been sent and the
        // reply is SET_PROPERTIES_ERROR.
        val properties = call.argument<Map<String, String>>("properties")
        if (properties == null) {
            result.error("INVALID_ARGUMENT", "properties is required", null)
            return
        }

        try {
            properties.forEach { (key, value) ->
                MobclickAgent.userProfile(key, value)
            }
            result.success(null)
        } catch (e: Exception) {
            result.error("SET_PROPERTIES_ERROR", "Failed to set user properties: ${e.message}", null)
        }
    }

    /**
     * Needs no prior initUmeng and returns whatever UMID string the SDK gives for this context.
     */
    private fun getDeviceId(result: Result) {
        try {
            val deviceId = UMConfigure.getUMIDString(context)
            result.success(deviceId)
        } catch (e: Exception) {
            result.error("GET_DEVICE_ID_ERROR", "Failed to get device ID: ${e.message}", null)
        }
    }

    /**
     * Only agreement is sent to the SDK: isAgree false makes no call and still replies
     * success(null), while a missing isAgree is an INVALID_ARGUMENT error.
     */
    private fun setPrivacyAgreement(call: MethodCall, result: Result) {
        val isAgree = call.argument<Boolean>("isAgree")
        if (isAgree == null) {
            result.error("INVALID_ARGUMENT", "isAgree is required", null)
            return
        }

        try {
            if (isAgree) {
                // 用户同意隐私协议，提交授权结果
                UMConfigure.submitPolicyGrantResult(context, true)
            }
            result.success(null)
        } catch (e: Exception) {
            result.error("SET_PRIVACY_ERROR", "Failed to set privacy agreement: ${e.message}", null)
        }
    }

    // 推送相关方法实现
    private fun initPush(result: Result) {
        // The reply is deferred to the manager's callback, which passes its success flag straight
        // to Dart; this method itself has no error path.
        UmengPushManager.getInstance().initPush(context) { success ->
            result.success(success)
        }
    }

    private fun setAlias(call: MethodCall, result: Result) {
        val alias = call.argument<String>("alias")
        val aliasType = call.argument<String>("aliasType")

        // Both values must be present; either one missing fails before the manager is called.
        // removeAlias applies the same rule.
        if (alias == null || aliasType == null) {
            result.error("INVALID_ARGUMENT", "alias and aliasType are required", null)
            return
        }

        UmengPushManager.getInstance().setAlias(alias, aliasType) { success ->
            result.success(success)
        }
    }

    private fun removeAlias(call: MethodCall, result: Result) {
        val alias = call.argument<String>("alias")
        val aliasType = call.argument<String>("aliasType")

        if (alias == null || aliasType == null) {
            result.error("INVALID_ARGUMENT", "alias and aliasType are required", null)
            return
        }

        UmengPushManager.getInstance().removeAlias(alias, aliasType) { success ->
            result.success(success)
        }
    }

    private fun addTags(call: MethodCall, result: Result) {
        val tags = call.argument<List<String>>("tags")

        // An empty list is rejected just like a missing one, so the manager is never asked to add
        // zero tags; removeTags does the same.
        if (tags.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "tags is required", null)
            return
        }

        UmengPushManager.getInstance().addTags(tags) { success ->
            result.success(success)
        }
    }

    private fun removeTags(call: MethodCall, result: Result) {
        val tags = call.argument<List<String>>("tags")

        if (tags.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENT", "tags is required", null)
            return
        }

        UmengPushManager.getInstance().removeTags(tags) { success ->
            result.success(success)
        }
    }

    /**
     * Whatever the manager passes to its callback goes to Dart unchanged.
     */
    private fun getTags(result: Result) {
        UmengPushManager.getInstance().getTags { tags ->
            result.success(tags)
        }
    }

    private fun requestPermission(result: Result) {
        // 不发起请求，直接返回通知是否已启用
        result.success(UmengPushManager.getInstance().isNotificationEnabled(context))
    }

    /**
     * Gives the same answer as requestPermission, since both ask the manager whether notifications
     * are enabled.
     */
    private fun isPermissionGranted(result: Result) {
        result.success(UmengPushManager.getInstance().isNotificationEnabled(context))
    }

    private fun setBadge(call: MethodCall, result: Result) {
        // 未实现角标设置，直接返回
        result.success(null)
    }

    /**
     * Detaching removes the handler from both channels, but isInitialized keeps its value and
     * UmengPushManager is not told here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        pushChannel.setMethodCallHandler(null)
    }
}
