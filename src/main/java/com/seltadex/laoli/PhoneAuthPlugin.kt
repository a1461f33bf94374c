/*
 * Bridges a Flutter method channel to the one-tap phone login helper PhoneNumberAuthHelper:
 * handleMethodCall dispatches init, environment check, pre-fetch, token request and cancel, and
 * each handler answers the channel either at once or from an SDK listener. getLoginToken is the
 * main path. It records the protocol URLs from the Flutter config, registers a custom top bar,
 * installs a UI click listener and a token listener, builds the page look with
 * AuthUIConfig.Builder and then asks the helper to open the page. While the page is up, click
 * codes and token callbacks drive a custom "logging in" overlay attached to the auth page's host
 * Activity, kept visible at least 800 ms and force-hidden after 15 s. The overlay, top bar,
 * disagree button, protocol lookups and host Activity live in fields shared by these callbacks.
 */
package com.seltadex.laoli

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.lang.reflect.Method
import java.lang.reflect.Proxy

import org.json.JSONObject

/**
 * Keeps the Activity it was built with in a mutable field that onDetachedFromActivity clears;
 * handlers that need an Activity reply with an error or skip work when it is null. The init block
 * publishes every new instance as the companion's instance, so the most recently constructed
 * plugin is the one reachable statically.
 */
class PhoneAuthPlugin(activity: Activity?) {
    private var activity: Activity? = activity

    /**
     * Last uiConfig map passed to getLoginToken, null when the call sent none.
     */
    private var currentUIConfig: Map<String, Any?>? = null
    /**
     * URL-to-display-name lookup rebuilt by each getLoginToken call; handleProtocolClick uses it
     * to name a protocol whose URL came from the click JSON.
     */
    private var protocolMap: Map<String, String> = emptyMap()
    /**
     * The same protocols as ordered (url, name) pairs in the order one, two, three, with absent
     * URLs skipped, so a 1-based click index maps to position index - 1.
     */
    private var protocolList: List<Pair<String, String>> = emptyList()
    /**
     * Last Activity reported as the context of a UI click; resolveAuthHostActivity prefers it when
     * it passes the auth host name check.
     */
    private var authPageHostActivity: Activity? = null
    /**
     * Overlay tree: the full-screen mask holds the rounded container, which holds the spinning
     * image and the label; all four are built together and reset together in
     * ensureAuthPageCustomLoadingViews.
     */
    private var authPageLoadingMask: FrameLayout? = null
    private var authPageLoadingContainer: FrameLayout? = null
    private var authPageLoadingImageView: ImageView? = null
    private var authPageLoadingLabel: TextView? = null
    private var authPageLoadingAnimator: ObjectAnimator? = null
    /**
     * Shortest time the overlay stays up once shown; a hide requested earlier is postponed until
     * this much time has passed.
     */
    private val minAuthPageLoadingDurationMs = 800L
    /**
     * Used for the 15 s fallback only when the host window has no decor view to post on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while a 15 s fallback hide is pending, so repeated shows keep at most one pending; the
     * fallback runnable clears it when it runs.
     */
    private var authPageLoadingForceHidePosted = false
    /**
     * Wall-clock time the overlay became visible, or null when hidden; a null start makes the next
     * hide run without extra delay.
     */
    private var authPageLoadingStartedAtMs: Long? = null
    /**
     * Button shown on the privacy dialog and its padded container, rebuilt when the dialog
     * Activity changes.
     */
    private var privacyDisagreeContainer: FrameLayout? = null
    private var privacyDisagreeButton: Button? = null
    /**
     * Transparent custom top bar registered on the auth page; rebuilt when its height or its
     * Activity changes.
     */
    private var authPageNavBar: FrameLayout? = null
    /**
     * Privacy dialog width in dp computed by the last configAuthUIBuilder call.
     */
    private var lastPrivacyDialogWidthDp: Int? = null

    private var hasReturnedResult = false

    init {
        instance = this
    }

    /**
     * Starts from the application's shared helper; initSDK re-reads it, and every handler reads it
     * at call time, so while it is null they reply with an error or do nothing.
     */
    var mPhoneNumberAuthHelper: PhoneNumberAuthHelper? = MyApplication.phoneNumberAuthHelper

    /**
     * Dispatches channel calls by method name. initSDK and cancelLoginPage answer before
     * returning, while checkEnvAvailable, accelerateLoginPage and getLoginToken mostly answer
     * later from SDK listeners; unknown names get notImplemented.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "initSDK" -> {
                initSDK(result)
            }

            "checkEnvAvailable" -> {
                checkEnvAvailable(result)
            }

            "accelerateLoginPage" -> {
                accelerateLoginPage(result)
            }

            "getLoginToken" -> {
                // A missing or non-Int timeout argument falls back to 5000, which is passed
                // unchanged to the helper's getLoginToken.
                val timeout = call.argument<Int>("timeout") ?: 5000
                val uiConfig = call.argument<Map<String, Any?>>("uiConfig")
                getLoginToken(timeout, uiConfig, result)
            }

            "cancelLoginPage" -> {
                cancelLoginPage(result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 协议链接点击：根据回调 json 找到协议 URL 与名称，并拉起内置WebView。
     */
    private fun handleProtocolClick(
        jsonString: String?,
        source: String,
        protocolList: List<Pair<String, String>>,
        protocolMap: Map<String, String>,
        activity: Activity?
    ) {
        // The click JSON and the registered lists can both supply these values; they start empty,
        // and index 0 means no index was given.
        var targetUrl = ""
        var protocolName = ""
        var urlName = ""
        var protocolIndex = 0

        // 解析 JSON，取出 URL / 名称 / 索引
        if (!jsonString.isNullOrEmpty()) {
            try {
                val jsonObj = JSONObject(jsonString)
                // Each field accepts two key spellings and prefers the first: protocolUrl over
                // url, protocolName over urlName, index over protocolIndex.
                targetUrl = jsonObj.optString("protocolUrl", "")
                if (targetUrl.isEmpty()) {
                    targetUrl = jsonObj.optString("url", "")
                }
                protocolName = jsonObj.optString("protocolName", "")
                if (protocolName.isEmpty()) {
                    protocolName = jsonObj.optString("urlName", "")
                }
                urlName = protocolName
                // A zero from the first key falls back to protocolIndex, so an explicit index of 0
                // reads the same as a missing one.
                protocolIndex = jsonObj.optInt("index", 0)
                if (protocolIndex == 0) {
                    protocolIndex = jsonObj.optInt("protocolIndex", 0)
                }
            } catch (e: Exception) {
                // Malformed JSON is only logged; fields read before the failure are kept, and the
                // registered-list lookup below still runs.
                Log.w(TAG, "解析协议信息失败: ${e.message}")
            }
        }

        if (targetUrl.isEmpty()) {
            // JSON 未提供 URL：根据索引/名称在注册的协议列表中匹配
            if (protocolIndex in 1..protocolList.size) {
                // Example: with two registered protocols and index 2, this picks protocolList[1]
                // and takes both URL and name from it.
                val protocol = protocolList[protocolIndex - 1]
                targetUrl = protocol.first
                urlName = protocol.second
            } else if (protocolIndex == 3) {
                // Index 3 reaches this branch only when fewer than three protocols are registered;
                // it sets a default name but no URL, so the click ends at the not-found log.
                if (urlName.isEmpty()) {
                    urlName = "运营商协议"
                }
            } else if (urlName.isNotEmpty()) {
                // Name matching strips 《 and 》 on both sides, then takes the first registered
                // entry whose name contains the clicked name or the reverse, or where both mention
                // 用户协议 or both mention 隐私. For example, a click named 隐私政策 matches a registered
                // 《隐私政策》.
                val cleanName = protocolName.replace("《", "").replace("》", "")
                for ((url, name) in protocolList) {
                    val cleanProtocolName = name.replace("《", "").replace("》", "")
                    if (cleanProtocolName.contains(cleanName) || cleanName.contains(cleanProtocolName) ||
                        cleanProtocolName.contains("用户协议") && cleanName.contains("用户协议") ||
                        cleanProtocolName.contains("隐私") && cleanName.contains("隐私")
                    ) {
                        targetUrl = url
                        urlName = name
                        break
                    }
                }
            }
        } else {
            // 使用注册的协议映射补全名称
            val registeredName = protocolMap[targetUrl]
            // A URL from the JSON takes its registered name when known; otherwise a JSON-supplied
            // name stays, and 运营商协议 is used only when neither exists.
            if (registeredName != null) {
                urlName = registeredName
            } else if (urlName.isEmpty()) {
                urlName = "运营商协议"
            }
        }

        if (targetUrl.isNotEmpty()) {
            // The page title falls back to 协议详情 when every source left the name empty; exceptions
            // from starting the viewer are logged rather than thrown back into the SDK click
            // callback.
            val resultProtocolName = urlName.ifEmpty { "协议详情" }
            try {
                if (activity != null) {
                    ProtocolWebViewActivity.start(activity, resultProtocolName, targetUrl)
                } else {
                    Log.w(TAG, "未找到 Activity，无法打开协议页")
                }
            } catch (e: Exception) {
                Log.e(TAG, "打开协议页失败: ${e.message}")
            }
        } else {
            Log.w(TAG, "未找到协议 URL")
        }
    }

    /**
     * Depth-first, pre-order search that returns the first Button whose text equals the given
     * string exactly. Children are visited in index order, and a null root or no match yields
     * null.
     */
    private fun findButtonByText(root: View?, text: String): Button? {
        if (root == null) return null
        if (root is Button && root.text?.toString() == text) {
            return root
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                val matched = findButtonByText(child, text)
                if (matched != null) {
                    return matched
                }
            }
        }
        return null
    }

    /**
     * Called from the UI click listener when the privacy dialog Activity reports a click. Views
     * are created only when absent or bound to another Activity, but registration is redone on
     * every call. The earlier privacy register config is removed first so repeated calls keep one
     * entry, then the container is added as privacy_disagree_btn with root view id 2.
     */
    private fun ensurePrivacyDisagreeButtonRegistered(activity: Activity) {
        val helper = mPhoneNumberAuthHelper ?: return
        if (privacyDisagreeContainer == null || privacyDisagreeContainer?.context !== activity) {
            // At density 3 these are 120, 72, 36 and 96 px; the container's padding keeps the
            // full-width button 24dp in from each side.
            val buttonHeight = dpToPx(activity, 40)
            val horizontal = dpToPx(activity, 24)
            val topMargin = dpToPx(activity, 12)
            val bottomMargin = dpToPx(activity, 32)

            val button = Button(activity).apply {
                text = "不同意"
                setTextColor(Color.parseColor("#1E2032"))
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                isAllCaps = false
                isHapticFeedbackEnabled = true
                background = GradientDrawable().apply {
                    cornerRadius = dpToPx(activity, 20).toFloat()
                    setColor(Color.WHITE)
                    setStroke(dpToPx(activity, 1), Color.parseColor("#D9D9D9"))
                }
                // A tap asks the helper to leave the privacy page; a failing call is only logged,
                // so the tap does not throw.
                setOnClickListener {
                    try {
                        helper.quitPrivacyPage()
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ [Android] quitPrivacyPage 调用异常: ${e.message}")
                    }
                }
            }

            val container = FrameLayout(activity).apply {
                // The container takes no clicks itself, so taps on its padding are not consumed by
                // it.
                isClickable = false
                isFocusable = false
                setPadding(horizontal, topMargin, horizontal, bottomMargin)
                addView(
                    button,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        buttonHeight
                    )
                )
            }

            privacyDisagreeButton = button
            privacyDisagreeContainer = container
        }

        try {
            helper.removePrivacyAuthRegisterViewConfig()
        } catch (_: Exception) {
            // ignore
        }

        privacyDisagreeContainer?.let { container ->
            helper.addPrivacyAuthRegistViewConfig(
                "privacy_disagree_btn",
                AuthRegisterViewConfig.Builder()
                    .setView(container)
                    .setRootViewId(2)
                    .build()
            )
        }
    }

    /**
     * Runs twice per getLoginToken, once before and once after setAuthUIConfig. It builds the bar
     * once per Activity and height, registers it with the helper on every call, and after layout
     * raises it and turns off scroll bars on its ancestors.
     */
    private fun ensureAuthPageCustomNavRegistered(activity: Activity) {
        val helper = mPhoneNumberAuthHelper ?: return
        val statusBar = statusBarHeightPx(activity).coerceAtLeast(0)
        // A missing status_bar_height resource gives 0, leaving just the 44dp band. Example: a
        // 72px status bar at density 3 gives 72 + 132 = 204px.
        val nativeNavHeight = dpToPx(activity, 44)
        // 导航栏高度包含状态栏
        val navHeight = statusBar + nativeNavHeight

        // 若高度变化或视图未创建，则重新创建（避免残留）
        val existing = authPageNavBar
        val existingHeight = existing?.layoutParams?.height
        // A rebuild also happens when the height changes, which covers Activities with different
        // status bar heights. The stale bar is first detached from its parent so it does not stay
        // stacked under the new one.
        if (existing == null || existingHeight != navHeight || existing.context !== activity) {
            try {
                (existing?.parent as? ViewGroup)?.let { parent ->
                    if (existing != null) {
                        parent.removeView(existing)
                    }
                }
            } catch (_: Exception) {
            }

            val nav = FrameLayout(activity).apply {
                isClickable = true  // 设置为true，确保可以拦截点击事件
                isFocusable = true
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    navHeight
                )
                // 确保导航栏在最上层
                elevation = dpToPx(activity, 9999).toFloat()
                translationZ = dpToPx(activity, 9999).toFloat()
                // 防止滚动条显示
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false

                // 顶部对齐，并用负 margin 整体上移 20dp
                val currentLayoutParams = layoutParams as? FrameLayout.LayoutParams
                if (currentLayoutParams != null) {
                    currentLayoutParams.gravity = Gravity.TOP
                    // At density 3 the negative margin puts the bar's top edge 60px above its
                    // parent's top.
                    currentLayoutParams.topMargin = -dpToPx(activity, 20)
                    layoutParams = currentLayoutParams
                }
            }

            // The title band is 44dp tall and starts 8dp above the status bar's bottom edge. With
            // a 72px status bar at density 3 its top margin is 72 - 24 = 48px, and a status bar
            // shorter than 8dp gives a negative margin.
            val title = TextView(activity).apply {
                text = "手机号登录"
                setTextColor(Color.parseColor("#1E2032"))
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    nativeNavHeight
                ).apply {
                    // 文字区域从状态栏下方再上移 8dp 开始
                    topMargin = (statusBar - dpToPx(activity, 8))
                    gravity = Gravity.TOP
                }
                // Elevations rise from bar to title to back button, so within the bar the button
                // draws above the title.
                elevation = dpToPx(activity, 10000).toFloat()
            }

            // Back control: a 40dp square 16dp from the start edge. A tap asks the helper to quit
            // the login page, and a failing call is only logged.
            val back = ImageView(activity).apply {
                // 返回按钮尺寸40x40，确保点击区域足够大
                val buttonSize = dpToPx(activity, 40)
                // 相对于文字区域垂直居中
                // Centers the 40dp button inside the title band. At density 3 that is 48 + (132 -
                // 120) / 2 = 54px from the bar's top.
                val topMarginForButton = (statusBar - dpToPx(activity, 8)) + (nativeNavHeight - buttonSize) / 2
                layoutParams = FrameLayout.LayoutParams(
                    buttonSize,
                    buttonSize
                ).apply {
                    leftMargin = dpToPx(activity, 16)
                    topMargin = topMarginForButton
                    gravity = Gravity.START or Gravity.TOP
                }
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                isClickable = true
                isFocusable = true
                // 确保返回按钮在最上层，可以接收点击事件
                elevation = dpToPx(activity, 10001).toFloat()
                setImageResource(R.drawable.nav_back_button)
                setOnClickListener {
                    try {
                        helper.quitLoginPage()
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ [Android] quitLoginPage 调用异常: ${e.message}")
                    }
                }
            }

            // The back button is added last, so child order and elevation both put it above the
            // title.
            nav.addView(title)
            nav.addView(back)
            authPageNavBar = nav
        }

        // Registration runs on every call, including when the cached bar is reused, so the bar is
        // added again after removeAuthRegisterViewConfig clears earlier configs.
        authPageNavBar?.let { nav ->
            // 注册到 BODY 根视图（rootViewId = 0）
            helper.addAuthRegistViewConfig(
                "auth_custom_nav",
                AuthRegisterViewConfig.Builder()
                    .setView(nav)
                    .setRootViewId(0)
                    .build()
            )

            // 强制置顶，并隐藏父容器的滚动条
            nav.post {
                // Posted so it runs after the bar has been placed in the page's layout; before
                // that nav.parent is null and the ancestor walk would find nothing.
                try {
                    // 确保导航栏在最上层
                    (nav.parent as? ViewGroup)?.bringChildToFront(nav)
                    nav.bringToFront()

                    // 强制更新布局
                    nav.requestLayout()
                    nav.invalidate()

                    // 尝试隐藏所有父容器的滚动条，避免滚动条显示
                    var parent = nav.parent as? ViewGroup
                    // Walks every ancestor up to the last ViewGroup parent. The three scroll view
                    // types are handled directly; because View declares both setters, the
                    // reflective calls then find them on any ancestor. Each step's failure is
                    // ignored, so one ancestor cannot stop the walk.
                    while (parent != null) {
                        try {
                            // 隐藏滚动条
                            if (parent is ScrollView) {
                                parent.isVerticalScrollBarEnabled = false
                                parent.isHorizontalScrollBarEnabled = false
                            } else if (parent is HorizontalScrollView) {
                                parent.isVerticalScrollBarEnabled = false
                                parent.isHorizontalScrollBarEnabled = false
                            } else if (parent is NestedScrollView) {
                                parent.isVerticalScrollBarEnabled = false
                                parent.isHorizontalScrollBarEnabled = false
                            }
                            // 使用反射尝试调用隐藏滚动条的方法（适用于某些自定义容器）
                            try {
                                val setVerticalScrollBarEnabledMethod = parent.javaClass.getMethod("setVerticalScrollBarEnabled", Boolean::class.java)
                                setVerticalScrollBarEnabledMethod.invoke(parent, false)
                            } catch (_: Exception) {
                                // 忽略
                            }
                            try {
                                val setHorizontalScrollBarEnabledMethod = parent.javaClass.getMethod("setHorizontalScrollBarEnabled", Boolean::class.java)
                                setHorizontalScrollBarEnabledMethod.invoke(parent, false)
                            } catch (_: Exception) {
                                // 忽略
                            }
                        } catch (_: Exception) {
                            // ignore
                        }
                        parent = parent.parent as? ViewGroup
                    }
                } catch (_: Exception) {
                    // ignore
                }
            }

            Log.d(TAG, "✅ [Android] 自定义导航栏已注入（BODY），height=$navHeight, statusBar=$statusBar")
        }
    }

    /**
     * Truncates rather than rounds: 44dp at density 2.625 is 115.5 and becomes 115px.
     */
    private fun dpToPx(activity: Activity, dp: Int): Int {
        val displayMetrics = activity.resources.displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when the resource id
     * is not found.
     */
    private fun statusBarHeightPx(activity: Activity): Int {
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Inverse of dpToPx, also truncating: 16px at density 3 gives 5dp. A non-positive density
     * returns 0 instead of dividing.
     */
    private fun pxToDp(activity: Activity, px: Int): Int {
        val density = activity.resources.displayMetrics.density
        if (density <= 0f) return 0
        return (px / density).toInt()
    }

    /**
     * Reflectively calls the first public method, inherited ones included, that has the given name
     * and a single int or Integer parameter. It returns true only when such a method is found and
     * the call completes; no match or any exception gives false.
     */
    private fun tryInvokeBuilderInt(builder: Any, methodName: String, value: Int): Boolean {
        return try {
            val method = builder.javaClass.methods.firstOrNull {
                it.name == methodName &&
                    it.parameterTypes.size == 1 &&
                    (it.parameterTypes[0] == Int::class.javaPrimitiveType || it.parameterTypes[0] == Int::class.java)
            } ?: return false
            method.invoke(builder, value)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds the overlay for the given Activity, or returns at once when the cached mask and
     * container already belong to it. The mask starts GONE, and showing it is left to
     * showAuthPageCustomLoading.
     */
    private fun ensureAuthPageCustomLoadingViews(activity: Activity) {
        if (authPageLoadingMask != null && authPageLoadingContainer != null && authPageLoadingMask?.context === activity) return

        // 避免 context/activity 变化后仍引用旧的 View
        detachLoadingMaskFromParent()
        // The old mask is detached and its animator cancelled before the fields are nulled;
        // detachLoadingMaskFromParent reads authPageLoadingMask, and after clearing nothing could
        // reach the old views to stop them.
        authPageLoadingAnimator?.cancel()
        authPageLoadingAnimator = null
        authPageLoadingMask = null
        authPageLoadingContainer = null
        authPageLoadingImageView = null
        authPageLoadingLabel = null

        // Inside the 80dp box, the 32dp image sits 14dp from the top and the 20dp label sits 14dp
        // from the bottom: 14 + 32 + 20 + 14 = 80, so the two touch with no gap.
        val size = dpToPx(activity, 80)
        val loadingImageSize = dpToPx(activity, 32)
        val container = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(activity, 16).toFloat()
                setColor(Color.parseColor("#E61E2032")) // rgba(30, 32, 50, 0.9)
            }
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
            isClickable = false
            isFocusable = false
        }

        val imageView = ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(loadingImageSize, loadingImageSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                topMargin = dpToPx(activity, 14)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(R.drawable.auth_loading)
        }

        val label = TextView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 20)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = dpToPx(activity, 14)
                leftMargin = dpToPx(activity, 8)
                rightMargin = dpToPx(activity, 8)
            }
            text = "登录中..."
            setTextColor(Color.WHITE)
            textSize = 12f
            gravity = Gravity.CENTER
        }

        container.addView(imageView)
        container.addView(label)

        // The mask fills its parent and is clickable, so while visible it absorbs taps meant for
        // the page underneath. Its background is transparent, so only the centred box shows.
        val mask = FrameLayout(activity).apply {
            visibility = View.GONE
            isClickable = true // 拦截点击
            isFocusable = true
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(container)
        }

        authPageLoadingMask = mask
        authPageLoadingContainer = container
        authPageLoadingImageView = imageView
        authPageLoadingLabel = label
    }

    /**
     * Places the mask as the top child of the target Activity's content view. A mask still held by
     * another parent, such as an earlier Activity's content, is removed first because a View can
     * have only one parent. With no content view nothing happens, and all exceptions are
     * swallowed.
     */
    private fun attachLoadingMaskToWindowTop(targetActivity: Activity) {
        val mask = authPageLoadingMask ?: return
        try {
            val content = targetActivity.findViewById<ViewGroup?>(android.R.id.content) ?: return
            // 如果已经挂载到别的 ViewGroup（比如旧 Activity），先移除
            (mask.parent as? ViewGroup)?.let { parent ->
                if (parent !== content) {
                    try {
                        parent.removeView(mask)
                    } catch (_: Exception) {
                    }
                }
            }
            if (mask.parent == null) {
                content.addView(mask)
            }
            // 确保在顶层
            content.bringChildToFront(mask)
            mask.bringToFront()
            mask.requestLayout()
            mask.invalidate()
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the mask from whichever parent holds it but keeps the fields, so the same views can
     * be attached again.
     */
    private fun detachLoadingMaskFromParent() {
        val mask = authPageLoadingMask ?: return
        try {
            (mask.parent as? ViewGroup)?.removeView(mask)
        } catch (_: Exception) {
        }
    }

    /**
     * Name check: a non-Flutter Activity counts when its fully qualified class name contains auth
     * or gateway in any letter case, such as a name ending in LoginAuthActivity. A null Activity
     * gives false.
     */
    private fun isAuthHostActivity(act: Activity?): Boolean {
        if (act == null) return false
        // Flutter 页面不作为授权页宿主
        if (act is FlutterActivity) return false
        val name = act.javaClass.name.lowercase()
        return name.contains("auth") || name.contains("gateway")
    }

    /**
     * Tries the Activity last seen in a UI click, then the application's current resumed Activity,
     * accepting each only if isAuthHostActivity passes. Null means no auth page host is known.
     */
    private fun resolveAuthHostActivity(): Activity? {
        val hosted = authPageHostActivity
        if (isAuthHostActivity(hosted)) return hosted
        // 兜底：使用当前已恢复的 Activity，但必须是授权相关宿主
        val resumed = MyApplication.currentResumedActivity
        if (isAuthHostActivity(resumed)) return resumed
        return null
    }

    /**
     * Posts to the caller Activity's UI thread but draws on the resolved auth host, so nothing
     * appears when no host passes the name check. Each call hides the SDK's own loading and
     * re-attaches the mask on top. The start time is kept while the mask is already visible, a
     * running animator is left alone, and at most one fallback is pending.
     */
    private fun showAuthPageCustomLoading(activity: Activity) {
        val helper = mPhoneNumberAuthHelper ?: return
        activity.runOnUiThread {
            val hostActivity = resolveAuthHostActivity() ?: return@runOnUiThread
            ensureAuthPageCustomLoadingViews(hostActivity)

            // 关闭 SDK 内置 loading，避免出现双 loading
            try {
                helper.hideLoginLoading()
            } catch (_: Exception) {
            }

            // 记录开始时间：用于“最短可见时长”控制
            // 如果 loading 已经显示，就不要重置计时
            if (authPageLoadingMask?.visibility != View.VISIBLE) {
                authPageLoadingStartedAtMs = System.currentTimeMillis()
            }

            // 挂到授权页 Activity 的窗口顶端
            attachLoadingMaskToWindowTop(hostActivity)

            authPageLoadingMask?.visibility = View.VISIBLE
            try {
                authPageLoadingMask?.bringToFront()
            } catch (_: Exception) {
            }

            // 旋转动画
            val iv = authPageLoadingImageView
            if (iv != null) {
                // This early return also skips the fallback block below, so a show that finds the
                // animator already running posts no new fallback.
                if (authPageLoadingAnimator?.isRunning == true) {
                    // 已在转
                    return@runOnUiThread
                }
                authPageLoadingAnimator?.cancel()
                // One full turn per second, repeated until hideAuthPageCustomLoadingWithMinDelay
                // or a rebuild cancels it.
                authPageLoadingAnimator = ObjectAnimator.ofFloat(iv, View.ROTATION, 0f, 360f).apply {
                    duration = 1000
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    start()
                }
            }

            // 兜底：避免极端情况下 loading 卡住一直不消失
            if (!authPageLoadingForceHidePosted) {
                authPageLoadingForceHidePosted = true
                // Captures hostActivity from this call. After 15 s it hides through the normal
                // min-delay path, but only if the mask is still visible, and it clears the pending
                // flag either way.
                val forceHide = Runnable {
                    try {
                        // 如果已经被正常流程关闭，这里会自然 no-op
                        if (authPageLoadingMask?.visibility == View.VISIBLE) {
                            Log.w(TAG, "⚠️ [Android][Loading] 超时兜底关闭（15s）")
                            // 兜底关闭也遵循最短显示时长
                            hideAuthPageCustomLoadingWithMinDelay(hostActivity)
                        }
                    } finally {
                        authPageLoadingForceHidePosted = false
                    }
                }
                // The fallback is posted on the host window's decor view; the main-thread handler
                // is used only when there is no decor view.
                val decor = hostActivity.window?.decorView
                if (decor != null) {
                    decor.postDelayed(forceHide, 15_000)
                } else {
                    mainHandler.postDelayed(forceHide, 15_000)
                }
            }
        }
    }

    /**
     * Works out how long the overlay must stay up, then hides it on the UI thread of the resolved
     * host or, failing that, the given Activity. Example: shown 300 ms ago gives 800 - 300 = 500
     * ms of delay, while shown 2 s ago or with no recorded start gives 0 and hides at once. The
     * delayed hide is posted on the mask itself, so with no mask nothing is posted.
     */
    private fun hideAuthPageCustomLoadingWithMinDelay(activity: Activity) {
        val hostActivity = resolveAuthHostActivity() ?: activity
        // 计算需要补齐的等待时间（确保至少展示 minAuthPageLoadingDurationMs）
        val started = authPageLoadingStartedAtMs
        val elapsed = started?.let { System.currentTimeMillis() - it } ?: minAuthPageLoadingDurationMs
        val delay = (minAuthPageLoadingDurationMs - elapsed).coerceAtLeast(0L)

        hostActivity.runOnUiThread {
            // Stopping the animator, hiding, clearing the start time and detaching happen
            // together, so the next show starts a fresh timer and attaches the mask again.
            val doHide = Runnable {
                authPageLoadingAnimator?.cancel()
                authPageLoadingAnimator = null
                authPageLoadingMask?.visibility = View.GONE
                authPageLoadingStartedAtMs = null

                // 从父容器移除遮罩
                detachLoadingMaskFromParent()
            }
            if (delay > 0) {
                // 使用 loading view 的延迟执行
                authPageLoadingMask?.postDelayed(doHide, delay)
            } else {
                doHide.run()
            }
        }
    }

    // 过程码：忽略这些 code，避免误判成“获取Token失败”。
    private fun shouldIgnoreProcessCode(code: String): Boolean {
        // Eight codes count as in-progress. Both token callbacks return early on them without
        // replying, and the success callback first runs side effects for 700002 and 700008.
        return when (code) {
            "600001",
            "700002",
            "700003",
            "700004",
            "700006",
            "700008",
            "700009",
            "700007" -> true
            else -> false
        }
    }

    /**
     * Parsed form of an SDK callback string. Missing string fields become empty strings, and
     * isChecked is null only when the key is absent.
     */
    private data class PnsJson(
        val code: String,
        val msg: String,
        val token: String,
        val isChecked: Boolean?,
    )

    /**
     * 尝试把 SDK 回调字符串按 JSON 解析，取出 code / msg / token / isChecked；
     * 非 JSON 或解析失败时返回 null。
     */
    private fun parsePnsJson(raw: String): PnsJson? {
        /**
         * Leading whitespace is skipped only for the object check; text that does not then start
         * with { is treated as a plain token rather than JSON.
         */
        val trimmed = raw.trimStart()
        if (!trimmed.startsWith("{")) return null
        return try {
            // optBoolean gives false for a present value that is neither a boolean nor a boolean
            // string, so only a missing key yields null.
            val obj = JSONObject(raw)
            PnsJson(
                code = obj.optString("code", ""),
                msg = obj.optString("msg", ""),
                token = obj.optString("token", ""),
                isChecked = if (obj.has("isChecked")) obj.optBoolean("isChecked") else null,
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 处理 700002（点击登录）相关逻辑。
     * - 勾选：确保 loading 显示
     * - 未勾选：隐藏 SDK loading 与自定义 loading
     */
    private fun handleLoginClickSideEffects(isCheckedFromCallback: Boolean?) {
        try {
            val helper = mPhoneNumberAuthHelper ?: return
            // The isChecked value carried in the callback wins; the helper is queried only when
            // the JSON had no such key.
            val isChecked = isCheckedFromCallback ?: helper.queryCheckBoxIsChecked()
            if (!isChecked) {
                helper.hideLoginLoading()
                // Unchecked: the SDK loading is hidden first, then the overlay through the
                // min-delay path; both overlay branches need the stored Activity.
                activity?.let { hideAuthPageCustomLoadingWithMinDelay(it) }
                return
            }
            // 已勾选：显示自定义登录中
            activity?.let { showAuthPageCustomLoading(it) }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ [Android] 处理700002附加逻辑异常: ${e.message}")
        }
    }

    /**
     * 处理 700008：强制 setProtocolChecked(true)，并确保 loading 展示。
     */
    private fun forceProtocolChecked() {
        // Marks the protocol checkbox on the helper, then shows the overlay. If setProtocolChecked
        // throws, the overlay is not shown and only a warning is logged.
        try {
            mPhoneNumberAuthHelper?.setProtocolChecked(true)
            activity?.let { showAuthPageCustomLoading(it) }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ [Android] setProtocolChecked(true) 调用异常: ${e.message}")
        }
    }

    /**
     * 初始化一键登录 SDK；已初始化时直接返回成功。
     */
    private fun initSDK(result: MethodChannel.Result) {
        Log.d(TAG, "🔵 [Android] initSDK: 开始初始化一键登录SDK...")

        // The already-initialized path re-reads the shared helper, so this instance picks up a
        // helper created elsewhere.
        if (MyApplication.isPhoneAuthInitialized) {
            Log.d(TAG, "✅ [Android] initSDK: SDK已经初始化过，跳过")
            mPhoneNumberAuthHelper = MyApplication.phoneNumberAuthHelper
            result.success(mapOf("success" to true, "message" to "SDK已初始化"))
            return
        }

        // Initialization goes through the application object, which must be MyApplication. Every
        // reply here is a channel success whose success flag carries the outcome, not a channel
        // error.
        val app = activity?.application
        if (app is MyApplication) {
            val success = app.initPhoneNumberAuthSDK()
            mPhoneNumberAuthHelper = MyApplication.phoneNumberAuthHelper
            val response = mutableMapOf<String, Any>("success" to success)
            if (success) {
                Log.d(TAG, "✅ [Android] initSDK: SDK初始化成功")
                response["message"] = "SDK初始化成功"
            } else {
                Log.e(TAG, "❌ [Android] initSDK: SDK初始化失败")
                response["error"] = "SDK初始化失败"
            }
            result.success(response)
        } else {
            Log.e(TAG, "❌ [Android] initSDK: 无法获取MyApplication实例")
            result.success(mapOf("success" to false, "error" to "无法获取Application实例"))
        }
    }

    /**
     * Installs a token listener that answers this call, then starts the check, so the reply comes
     * only from that listener. getLoginToken and onDetachedFromActivity later set different
     * listeners on the same helper.
     */
    private fun checkEnvAvailable(result: MethodChannel.Result) {
        Log.d(TAG, "🔵 [Android] checkEnvAvailable: 开始检查环境...")

        val helper = mPhoneNumberAuthHelper
        if (helper == null) {
            Log.e(TAG, "❌ [Android] checkEnvAvailable: PhoneNumberAuthHelper is null")
            result.success(mapOf("success" to false, "error" to "PhoneNumberAuthHelper is null, SDK未初始化"))
            return
        }

        helper.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                Log.d(TAG, "✅ [Android] checkEnvAvailable: $ret")
                result.success(mapOf("success" to true, "message" to ret))
            }

            override fun onTokenFailed(ret: String) {
                Log.e(TAG, "❌ [Android] checkEnvAvailable: $ret")
                result.success(mapOf("success" to false, "error" to ret))
            }
        })
        Log.d(TAG, "🔵 [Android] checkEnvAvailable: 调用SDK的checkEnvAvailable方法...")
        mPhoneNumberAuthHelper?.checkEnvAvailable(2)
    }

    /**
     * Pre-fetches for the login page, passing 5000 as the first argument. The reply carries the
     * vendor string on success or the failure text, both sent as channel success maps.
     */
    private fun accelerateLoginPage(result: MethodChannel.Result) {
        Log.d(TAG, "🔵 [Android] accelerateLoginPage: 开始预取号...")

        val helper = mPhoneNumberAuthHelper
        if (helper == null) {
            Log.e(TAG, "❌ [Android] accelerateLoginPage: PhoneNumberAuthHelper is null")
            result.success(mapOf("success" to false, "error" to "PhoneNumberAuthHelper is null, SDK未初始化"))
            return
        }

        helper.accelerateLoginPage(5000, object : PreLoginResultListener {
            override fun onTokenSuccess(vendor: String) {
                Log.d(TAG, "✅ [Android] accelerateLoginPage: $vendor")
                result.success(mapOf("success" to true, "message" to vendor))
            }

            override fun onTokenFailed(vendor: String, ret: String) {
                Log.e(TAG, "❌ [Android] accelerateLoginPage: $vendor, $ret")
                result.success(mapOf("success" to false, "error" to ret))
            }
        })
    }

    /**
     * Setup runs in this order: rebuild the protocol lookups, check Activity and helper, clear old
     * register views and add the top bar, install the click listener, try reflective protocol
     * hooks, build and apply the UI config, register the top bar again, install the token
     * listener, and request the token on the UI thread. Early failures reply at once; otherwise
     * the reply comes from the token listener or from the exception path of the final step.
     */
    private fun getLoginToken(timeout: Int, uiConfigMap: Map<String, Any?>?, result: MethodChannel.Result) {
        currentUIConfig = uiConfigMap

        // 构建协议映射
        val protocolMapTemp = mutableMapOf<String, String>()
        // 解析协议列表
        val protocolInfos = mutableListOf<Pair<String, String>>()
        // A URL is recorded even without a name and then gets a fixed default name. Map keys are
        // URLs, so two equal URLs keep one map entry with the later name but two list entries.
        if (uiConfigMap != null) {
            // 用户协议
            val privacyOneUrl = uiConfigMap["appPrivacyOneUrl"] as? String
            val privacyOneName = uiConfigMap["appPrivacyOne"] as? String ?: "《示例用户协议》"
            if (privacyOneUrl != null) {
                protocolMapTemp[privacyOneUrl] = privacyOneName
                protocolInfos.add(Pair(privacyOneUrl, privacyOneName))
            }
            // 隐私政策
            val privacyTwoUrl = uiConfigMap["appPrivacyTwoUrl"] as? String
            val privacyTwoName = uiConfigMap["appPrivacyTwo"] as? String ?: "《隐私政策》"
            if (privacyTwoUrl != null) {
                protocolMapTemp[privacyTwoUrl] = privacyTwoName
                protocolInfos.add(Pair(privacyTwoUrl, privacyTwoName))
            }
            // 第三个协议
            val privacyThreeUrl = uiConfigMap["appPrivacyThreeUrl"] as? String
            val privacyThreeName = uiConfigMap["appPrivacyThree"] as? String ?: "协议"
            if (privacyThreeUrl != null) {
                protocolMapTemp[privacyThreeUrl] = privacyThreeName
                protocolInfos.add(Pair(privacyThreeUrl, privacyThreeName))
            }
        }
        // The lookups are replaced before the checks below, so a call that then fails still leaves
        // its protocols in place for later clicks.
        protocolMap = protocolMapTemp
        protocolList = protocolInfos
        Log.d(TAG, "🔵 [Android] 协议列表已构建: 数量=${protocolInfos.size}, 列表=$protocolInfos")

        val currentActivity = activity
        if (currentActivity == null) {
            result.success(mapOf("success" to false, "error" to "Activity is null"))
            return
        }

        val helper = mPhoneNumberAuthHelper
        if (helper == null) {
            result.success(mapOf("success" to false, "error" to "PhoneNumberAuthHelper is null, SDK未初始化"))
            return
        }

        // 先移除旧的 AuthRegisterViewConfig，避免叠加/残留
        try {
            // Clearing earlier register configs before adding the top bar keeps repeated
            // getLoginToken calls from stacking custom views.
            helper.removeAuthRegisterViewConfig()
        } catch (_: Exception) {
            // ignore
        }
        ensureAuthPageCustomNavRegistered(currentActivity)

        // 协议点击拦截
        try {
            helper.setUIClickListener(object : AuthUIControlClickListener {
                // Runs for clicks on the auth page and the privacy dialog. The context is recorded
                // as host before the code is examined, so the overlay code can resolve it in the
                // same click.
                override fun onClick(code: String?, context: Context?, jsonString: String?) {
                    val appCode = code ?: ""
                    Log.d(TAG, "ℹ️ [Android][UIClick] code=$appCode, json=${jsonString ?: ""}")

                    // 记录授权页宿主 Activity
                    if (context is Activity) {
                        authPageHostActivity = context
                        val clsName = context.javaClass.name
                        // Host class names are matched by substring; matching pages get their
                        // status bar made transparent again on each reported click.
                        if (clsName.contains("LoginAuthActivity") || clsName.contains("AuthWebVeiwActivity")) {
                            setStatusBarTransparentStatic(context)
                        }
                        // The disagree button is registered when a click arrives from the privacy
                        // dialog Activity, not when the dialog opens.
                        if (clsName.contains("PrivacyDialogActivity")) {
                            ensurePrivacyDisagreeButtonRegistered(context)
                        }
                    }

                    when (appCode) {
                        "700002" -> {
                            // 点击授权页免密登录按钮：读取是否已勾选，不强制设置
                            var isChecked = false
                            // A failing query leaves isChecked false, which takes the hide branch.
                            try {
                                isChecked = mPhoneNumberAuthHelper?.queryCheckBoxIsChecked() ?: false
                            } catch (_: Exception) {
                            }
                            Log.d(TAG, "ℹ️ [Android][UIClick] checkboxChecked=$isChecked")
                            if (isChecked) {
                                // Shows and hides receive the Activity captured when getLoginToken
                                // ran, while the overlay itself is drawn on the resolved auth
                                // host.
                                showAuthPageCustomLoading(currentActivity)
                            } else {
                                // 未勾选：隐藏自定义 loading 与 SDK loading
                                hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                                try {
                                    mPhoneNumberAuthHelper?.hideLoginLoading()
                                } catch (_: Exception) {
                                }
                            }
                            return
                        }
                        "700008" -> {
                            // 忽略当前勾选状态，直接强制勾选
                            forceProtocolChecked()
                            return
                        }

                        "700004", // 授权页协议点击
                        "700009" // 二次弹窗
                            -> {
                            val source = if (appCode == "700004") "授权页" else "二次弹窗"
                            // Opens the viewer over the recorded host Activity when there is one,
                            // else over the stored Activity. It uses the protocolList and
                            // protocolMap fields as they are at click time, so they hold the
                            // latest getLoginToken's protocols.
                            handleProtocolClick(jsonString, source, protocolList, protocolMap, authPageHostActivity ?: activity)
                        }

                        else -> {
                            return
                        }
                    }
                }
            })
            Log.d(TAG, "✅ [Android] setUIClickListener 已设置")
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ [Android] setUIClickListener 设置失败: ${e.message}")
        }

        // 通过反射调用 SDK 中可能存在的协议相关方法；不存在或调用失败时静默忽略
        try {
            // Collects every declared method of the helper's class and its superclasses, private
            // ones included, so the name lookups below see the whole hierarchy; the first match in
            // subclass-first order wins.
            helper.javaClass.let { helperClass ->
                val allMethods: MutableList<Method> = mutableListOf()
                var currentClass: Class<*>? = helperClass
                while (currentClass != null) {
                    allMethods.addAll(currentClass.declaredMethods)
                    currentClass = currentClass.superclass
                }

                // 1) 在整个类层级中查找名为 setProtocolAction 的方法
                val method = allMethods.firstOrNull { it.name == "setProtocolAction" }

                // A proxy is passed in only if a setProtocolAction method exists and the
                // ProtocolAction class loads. Its handler returns null for every interface method
                // and acts on none, leaving protocol handling to the UI click listener.
                if (method != null) {
                    try {
                        val protocolActionClass = Class.forName("com.mobile.auth.gatewayauth.ProtocolAction")

                        // 空实现的动态代理，实际拦截通过 setUIClickListener 处理
                        val protocolActionProxy = Proxy.newProxyInstance(
                            protocolActionClass.classLoader,
                            arrayOf(protocolActionClass)
                        ) { _, method, args ->
                            if (method.name == "onClick") {
                                // 不在这里实现，避免与 setUIClickListener 重复
                            }
                            null
                        }

                        method.isAccessible = true
                        method.invoke(helper, protocolActionProxy)
                    } catch (e: Exception) {
                        // 静默失败
                    }
                }

                // 2) 尝试调用可能存在的禁用默认协议点击行为的方法
                val disableMethodNames = listOf(
                    "setPrivacyVCIsCustomized",
                    "setProtocolClickDisabled",
                    "setPrivacyWebViewDisabled",
                    "setProtocolActionDisabled",
                    "setPrivacyClickAction"
                )
                // Each listed name that exists is invoked once: with no arguments, or with true
                // when its single parameter is boolean. Other signatures are skipped, and a
                // failure on one name does not stop the rest.
                for (name in disableMethodNames) {
                    val m = allMethods.firstOrNull { it.name == name }
                    if (m != null) {
                        try {
                            m.isAccessible = true
                            val paramCount = m.parameterCount
                            when {
                                paramCount == 0 -> m.invoke(helper)
                                paramCount == 1 -> {
                                    val argType = m.parameterTypes[0]
                                    if (argType == Boolean::class.javaPrimitiveType || argType == Boolean::class.java) {
                                        m.invoke(helper, true)
                                    } else {
                                        // 其他类型先跳过，避免类型不匹配
                                    }
                                }
                                else -> {
                                    // 参数较复杂的方法先不尝试调用，避免类型不匹配异常
                                }
                            }
                        } catch (_: Exception) {
                            // 静默失败
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 静默失败
        }

        // The builder carries the fixed look from configAuthUIBuilder. applyCopyConfig then
        // overrides text and protocol settings on the same builder, so keys absent from the map
        // keep those values.
        val uiConfigBuilder = configAuthUIBuilder(currentActivity)

        // 应用 UI 配置（如果有），直接作用于同一个 Builder，保留默认值
        uiConfigMap?.let { config ->
            applyCopyConfig(uiConfigBuilder, config)
        }

        val uiConfig = uiConfigBuilder.create()
        // A failure here replies with UI配置失败 and returns before the token listener is set or the
        // page is requested.
        try {
            helper.setAuthUIConfig(uiConfig)
            // 在 setAuthUIConfig 之后再注册一次自定义导航栏
            ensureAuthPageCustomNavRegistered(currentActivity)
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Android] 设置UI配置异常: ${e.message}")
            Log.e(TAG, "❌ [Android] 异常堆栈: ${Log.getStackTraceString(e)}")
            result.success(mapOf("success" to false, "error" to "UI配置失败: ${e.message}"))
            return
        }

        Log.d(TAG, "🔵 [Android] 设置授权页回调...")
        // 设置授权页监听
        helper.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(token: String) {
                Log.d(TAG, "✅ [Android] onTokenSuccess: token长度=${token.length}")

                // 二次解析：兼容 JSON 格式 token
                val json = parsePnsJson(token)
                // JSON outcomes: a process code returns without replying, 600000 with a token is a
                // success, 600000 without one becomes failure code 600011, and any other non-empty
                // code is a failure. JSON with an empty code falls through and, like non-JSON
                // text, the raw string is returned as the token.
                if (json != null) {
                    // 如果是过程码，一律忽略（等待后续真正的 600000 或失败回调）
                    if (json.code.isNotEmpty() && shouldIgnoreProcessCode(json.code)) {
                        Log.d(TAG, "ℹ️ [Android] 收到过程码(${json.code})，忽略并继续等待。msg=${json.msg}, isChecked=${json.isChecked}")
                        if (json.code == "700002") {
                            handleLoginClickSideEffects(json.isChecked)
                        }
                        if (json.code == "700008") {
                            forceProtocolChecked()
                        }
                        return
                    }
                    // 600000 但没给 token：按失败处理
                    if (json.code == "600000") {
                        if (json.token.isNotEmpty()) {
                            Log.d(TAG, "✅ [Android] 获取token成功（600000），长度=${json.token.length}")
                            // 成功后：隐藏转圈（遵循最短展示时长）
                            hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                            // Final outcomes follow the same order: request the overlay hide,
                            // close the auth page, then reply.
                            mPhoneNumberAuthHelper?.quitLoginPage()
                            result.success(
                                mapOf(
                                    "success" to true,
                                    "code" to json.code,
                                    "message" to json.msg.ifEmpty { "成功" },
                                    "token" to json.token,
                                ),
                            )
                            return
                        } else {
                            Log.e(TAG, "❌ [Android] code=600000 但未拿到token字段，按失败处理。raw=$token")
                            hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                            mPhoneNumberAuthHelper?.quitLoginPage()
                            // 600011 replaces the code when 600000 arrived without a token, so
                            // Flutter sees a failure code rather than the success code.
                            result.success(
                                mapOf(
                                    "success" to false,
                                    "code" to "600011",
                                    "message" to "获取Token失败",
                                    "error" to json.msg.ifEmpty { "获取Token失败" },
                                ),
                            )
                            return
                        }
                    }
                    // 其它 JSON 失败码：隐藏转圈并返回失败
                    if (json.code.isNotEmpty()) {
                        Log.e(TAG, "❌ [Android] 最终响应 - code: ${json.code}, msg: ${json.msg}")
                        hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                        mPhoneNumberAuthHelper?.quitLoginPage()
                        // When msg is empty, the raw callback text becomes both message and error.
                        result.success(
                            mapOf(
                                "success" to false,
                                "code" to json.code,
                                "message" to json.msg.ifEmpty { token },
                                "error" to json.msg.ifEmpty { token },
                            ),
                        )
                        return
                    }
                }

                // 非 JSON token（真正 token 字符串）
                Log.d(TAG, "✅ [Android] 获取到真正的token")
                Log.d(TAG, "🔵 [Android] token是否为空: ${token.isEmpty()}")
                // 成功后：隐藏转圈（遵循最短展示时长）
                hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                mPhoneNumberAuthHelper?.quitLoginPage()
                // The raw text is sent as the token together with a synthesized 600000 code.
                result.success(mapOf("success" to true, "code" to "600000", "message" to "成功", "token" to token))
            }

            // Process codes here return without the side effects the success callback runs. 600005
            // only adds diagnostic logs before the normal failure reply.
            override fun onTokenFailed(ret: String) {
                Log.e(TAG, "❌ [Android] onTokenFailed: $ret")

                // 尝试从JSON中解析错误信息
                val json = parsePnsJson(ret)
                if (json != null) {
                    Log.e(TAG, "❌ [Android] JSON错误响应 - code: ${json.code}, msg: ${json.msg}, isChecked=${json.isChecked}")
                    // 如果是过程码，一律忽略（等待后续真正的 600000 或失败回调）
                    if (json.code.isNotEmpty() && shouldIgnoreProcessCode(json.code)) {
                        Log.d(TAG, "ℹ️ [Android] 收到过程码(${json.code})，忽略并继续等待。")
                        return
                    }

                    // 特殊处理 600005（页面非法修改错误）
                    if (json.code == "600005") {
                        Log.e(TAG, "❌ [Android] 页面非法修改(600005)，可能是UI配置问题")
                        Log.e(TAG, "❌ [Android] 请检查：")
                        Log.e(TAG, "❌ [Android] 1. UI元素位置是否合理（不重叠、不超出屏幕）")
                        Log.e(TAG, "❌ [Android] 2. 是否同时设置了privacyOffsetY和privacyOffsetY_B")
                        Log.e(TAG, "❌ [Android] 3. 导航栏、Logo、手机号、按钮的位置配置")
                    }

                    hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                    mPhoneNumberAuthHelper?.quitLoginPage()
                    // code is included only when the JSON had one; message and error both fall
                    // back to the raw text when msg is empty.
                    val response = mutableMapOf<String, Any>("success" to false)
                    if (json.code.isNotEmpty()) {
                        response["code"] = json.code
                    }
                    response["message"] = json.msg.ifEmpty { ret }
                    response["error"] = json.msg.ifEmpty { ret }
                    result.success(response)
                    return
                }

                // 处理非JSON格式的错误
                val code = when {
                    // Plain-text failures get code 700001 whenever the text contains it anywhere,
                    // such as a message embedding it; otherwise the reply has no code key.
                    ret.contains("700001") || ret == "700001" -> "700001"
                    else -> null
                }

                mPhoneNumberAuthHelper?.quitLoginPage()
                hideAuthPageCustomLoadingWithMinDelay(currentActivity)
                val response = mutableMapOf<String, Any>(
                    "success" to false,
                    "error" to ret
                )
                if (code != null) {
                    response["code"] = code
                }
                response["message"] = ret
                result.success(response)
            }
        })
        Log.d(TAG, "✅ [Android] 授权页回调设置完成")

        // The page request runs on the UI thread. An exception from it replies at once; normal
        // completion leaves the reply to the token listener.
        currentActivity.runOnUiThread {
            try {
                mPhoneNumberAuthHelper?.getLoginToken(currentActivity, timeout)
            } catch (e: Exception) {
                Log.e(TAG, "❌ [Android] 调用getLoginToken异常: ${e.message}")
                Log.e(TAG, "❌ [Android] 异常堆栈: ${Log.getStackTraceString(e)}")
                result.success(
                    mapOf(
                        "success" to false,
                        "error" to "拉起授权页失败: ${e.message}"
                    )
                )
            }
        }
    }

    /**
     * Builds the fixed page and privacy dialog look, sized from the current screen, and records
     * the dialog width. Example: 1080px wide at density 3 is 360dp, so the dialog is 300dp and its
     * button 252dp; a 300dp-wide screen gives 240dp, raised to the 260dp floor.
     */
    private fun configAuthUIBuilder(activity: Activity): AuthUIConfig.Builder {
        val metrics = activity.resources.displayMetrics
        val screenWidthDp = (metrics.widthPixels / metrics.density).toInt()
        val screenHeightDp = (metrics.heightPixels / metrics.density).toInt()

        // 二次弹框尺寸（dp）：宽 = 屏幕宽 - 60，且不小于 260；高 263
        val alertWidthDp = (screenWidthDp - 60).coerceAtLeast(260)
        lastPrivacyDialogWidthDp = alertWidthDp
        // The inner value is never below 263 and the outer call caps it at 263, so the height is
        // 263dp on every screen.
        val alertHeightDp = 263.coerceAtMost((screenHeightDp - 120).coerceAtLeast(263))

        // 文字主色 #1E2032
        val textColor = 0xFF1E2032.toInt()
        // 协议普通文字颜色 #888E9B
        val agreeTextColor = 0xFF888E9B.toInt()

        val builder = AuthUIConfig.Builder()
        // 状态栏：透明 + 内容延伸到状态栏
        builder.setStatusBarColor(Color.TRANSPARENT)
        // A transparent status bar with layout-fullscreen flags lets the page background run under
        // the status bar, and the custom top bar's height includes the status bar to match.
        builder.setStatusBarUIFlag(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
        // Vertical offsets place the number field at 280, the login button at 350 and the switch
        // link at 410, so the 50-high button ends at 400, before the switch link starts.
        builder
            .setLightColor(true)
            .setNavHidden(false)
            // 导航栏透明，不显示标题文字
            .setNavColor(Color.TRANSPARENT)
            .setNavText("")
            .setNavTextColor(Color.TRANSPARENT)
            .setNavReturnHidden(true)
            // 设置页面背景图片
            .setPageBackgroundPath("auth_page_bg_with_white")
            // 隐藏 SDK 原生 Logo
            .setLogoHidden(true)
            .setLogoImgPath("auth_logo")
            .setLogoWidth(120)
            .setLogoHeight(23)
            .setLogoOffsetY(82)
            // 使用CENTER_INSIDE保持图片原始比例，避免拉伸
            .setLogoScaleType(ImageView.ScaleType.CENTER_INSIDE)
            // 设置登录按钮自定义背景
            .setLogBtnBackgroundPath("auth_login_btn_bg")
            // 使用透明的loading图片，由自定义 loading 视图显示
            .setLoadingImgPath("auth_loading_transparent")
            // 手机号文本颜色
            .setNumberColor(textColor)
            // 手机号字号
            .setNumberSizeDp(20)
            .setNumFieldOffsetY(280)
            // 免密登录按钮文本颜色
            .setLogBtnTextColor(Color.WHITE)
            // 免密登录按钮尺寸
            .setLogBtnTextSizeDp(16)
            .setLogBtnHeight(50)
            // 免密登录按钮左右边距（dp）
            .setLogBtnMarginLeftAndRight(40)
            .setLogBtnOffsetY(350)
            // 协议单选框默认未选
            .setPrivacyState(false)
            // 隐私条款字号
            .setPrivacyTextSizeDp(12)
            // 协议复选框显示并设置自定义图标（未选/选中）
            .setCheckboxHidden(false)
            .setLogBtnToastHidden(true)
            .setAppPrivacyColor(agreeTextColor, textColor)
            .setUncheckedImgPath("auth_checkbox_unchecked")
            // 已勾选
            .setCheckedImgPath("auth_checkbox_checked")
            .setPrivacyOffsetY_B(40)
            .setPrivacyMargin(40)
            .setProtocolLayoutGravity(Gravity.CENTER_HORIZONTAL)
            .setProtocolGravity(Gravity.CENTER_HORIZONTAL)
            // 添加二次隐私弹框
            .setPrivacyAlertIsNeedShow(true)
            // 二次隐私对话框点“同意并登录”直接免密登录
            .setPrivacyAlertIsNeedAutoLogin(true)
            // 设置弹框居中显示
            .setPrivacyAlertAlignment(Gravity.CENTER)
            // 弹框内容白底
            .setPrivacyAlertBackgroundColor(Color.WHITE)
            // 设置二次隐私弹框大小
            .setPrivacyAlertWidth(alertWidthDp)
            .setPrivacyAlertHeight(alertHeightDp)
            .setPrivacyAlertTitleContent("用户协议及隐私保护")
            // 同意并登录
            .setPrivacyAlertBtnContent("同意并登录")
            .setPrivacyAlertMaskAlpha(0.6f)
            // 四角圆角
            .setPrivacyAlertCornerRadiusArray(intArrayOf(24, 24, 24, 24))
            // 隐藏二次框 X
            .setPrivacyAlertCloseBtnShow(false)
            // 标题居中
            .setPrivacyAlertTitleAlignment(Gravity.CENTER)
            // 标题字号
            .setPrivacyAlertTitleTextSize(18)
            // 标题颜色
            .setPrivacyAlertTitleColor(textColor)
            // 正文字号
            .setPrivacyAlertContentTextSize(14)
            // 正文颜色
            .setPrivacyAlertContentColor(textColor)
            // 基本文字颜色
            .setPrivacyAlertContentBaseColor(textColor)
            // 文本内容居中
            .setPrivacyAlertContentAlignment(Gravity.CENTER)
            // 正文左右内边距 24
            .setPrivacyAlertContentHorizontalMargin(24)
            // 正文上下内边距
            .setPrivacyAlertContentVerticalMargin(pxToDp(activity, 16).coerceAtLeast(0))
            // 按钮宽度 = 弹窗宽 - 24左 - 24右
            .setPrivacyAlertBtnWidth(alertWidthDp - 48)
            .setPrivacyAlertBtnHeigth(40)
            // 按钮字号
            .setPrivacyAlertBtnTextSize(14)
            // 按钮文字白色
            .setPrivacyAlertBtnTextColor(Color.WHITE)
            .setPrivacyAlertBtnBackgroundImgPath("auth_privacy_alert_btn_bg")
            // 按钮左右边距
            .setPrivacyAlertBtnHorizontalMargin(24)
            .setPrivacyAlertBtnVerticalMargin(84)
            // 点击蒙层可关闭
            .setTapPrivacyAlertMaskCloseAlert(true)
            .setLogBtnText("本机号码一键登录")
            // 隐藏slogan
            .setSloganHidden(true)
            .setSwitchAccHidden(false)
            .setSwitchAccText("其他手机号登录")
            .setSwitchAccTextColor(textColor)
            .setSwitchAccTextSizeDp(16)
            .setSwitchOffsetY(410)
            // 隐私文本
            .setPrivacyBefore("我已阅读并同意")
            .setPrivacyEnd("，并授权示例使用该账号信息(如手机号、支付方式等)")
            .setVendorPrivacyPrefix("《")
            .setVendorPrivacySuffix("》")
            .setPrivacyConectTexts(arrayOf("、", "、", ""))
            .setPrivacyOperatorIndex(2)
        return builder
    }

    /**
     * 应用 Flutter 传入的文案与协议配置（仅处理类型匹配的值）。
     */
    private fun applyCopyConfig(builder: AuthUIConfig.Builder, config: Map<String, Any?>) {
        (config["loginBtnText"] as? String)?.let { builder.setLogBtnText(it) }
        (config["sloganText"] as? String)?.let { builder.setSloganText(it) }
        (config["switchAccText"] as? String)?.let { builder.setSwitchAccText(it) }
        (config["privacyBefore"] as? String)?.let { builder.setPrivacyBefore(it) }
        (config["privacyEnd"] as? String)?.let { builder.setPrivacyEnd(it) }
        (config["vendorPrivacyPrefix"] as? String)?.let { builder.setVendorPrivacyPrefix(it) }
        (config["vendorPrivacySuffix"] as? String)?.let { builder.setVendorPrivacySuffix(it) }
        (config["privacyConnectTexts"] as? List<*>)?.let { list ->
            builder.setPrivacyConectTexts(list.map { it.toString() }.toTypedArray())
        }
        (config["privacyOperatorIndex"] as? Number)?.let { builder.setPrivacyOperatorIndex(it.toInt()) }
        // 自定义协议：名称与 URL 均非空时才设置
        val appPrivacyOne = config["appPrivacyOne"] as? String
        // The builder gets a protocol only when both name and URL are non-blank, while
        // getLoginToken records any URL with a default name. A URL sent without appPrivacyOne is
        // therefore in protocolMap but is not passed to setAppPrivacyOne.
        val appPrivacyOneUrl = config["appPrivacyOneUrl"] as? String
        if (!appPrivacyOne.isNullOrBlank() && !appPrivacyOneUrl.isNullOrBlank()) {
            builder.setAppPrivacyOne(appPrivacyOne, appPrivacyOneUrl)
        }

        val appPrivacyTwo = config["appPrivacyTwo"] as? String
        val appPrivacyTwoUrl = config["appPrivacyTwoUrl"] as? String
        if (!appPrivacyTwo.isNullOrBlank() && !appPrivacyTwoUrl.isNullOrBlank()) {
            builder.setAppPrivacyTwo(appPrivacyTwo, appPrivacyTwoUrl)
        }

        val appPrivacyThree = config["appPrivacyThree"] as? String
        val appPrivacyThreeUrl = config["appPrivacyThreeUrl"] as? String
        if (!appPrivacyThree.isNullOrBlank() && !appPrivacyThreeUrl.isNullOrBlank()) {
            builder.setAppPrivacyThree(appPrivacyThree, appPrivacyThreeUrl)
        }
    }

    /**
     * Hides the overlay through the min-delay path when an Activity is known, otherwise just
     * detaches it. Overlay exceptions are swallowed so the page is still closed and the reply of
     * null is still sent.
     */
    private fun cancelLoginPage(result: MethodChannel.Result) {
        try {
            val act = resolveAuthHostActivity() ?: activity
            if (act != null) hideAuthPageCustomLoadingWithMinDelay(act) else detachLoadingMaskFromParent()
        } catch (_: Exception) {
        }
        mPhoneNumberAuthHelper?.quitLoginPage()
        result.success(null)
    }

    /**
     * Clears the helper's auth listener first, so listeners holding earlier results are no longer
     * attached. It then hides or detaches the overlay, looking only at the resolved host rather
     * than the stored Activity, and finally drops the Activity.
     */
    fun onDetachedFromActivity() {
        mPhoneNumberAuthHelper?.setAuthListener(null)
        // 清理 loading，避免 Activity 重建后残留
        try {
            val act = resolveAuthHostActivity()
            if (act != null) hideAuthPageCustomLoadingWithMinDelay(act) else detachLoadingMaskFromParent()
        } catch (_: Exception) {
        }
        activity = null
    }

    companion object {
        const val CHANNEL = "com.seltadex.laoli/phone_auth"
        private const val TAG = "PhoneAuthPlugin"
        @Volatile var instance: PhoneAuthPlugin? = null
            private set

        /**
         * Posts to the Activity's UI thread and makes the status bar transparent, with content
         * laid out under it and dark icons. On Android 11 and later the dark icons come from the
         * insets controller; earlier versions use the light-status-bar flag. Exceptions are logged
         * both when posting and inside the posted block.
         */
        fun setStatusBarTransparentStatic(activity: Activity) {
            try {
                activity.runOnUiThread {
                    try {
                        val window: Window = activity.window
                        val decorView: View = window.decorView
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            @Suppress("DEPRECATION")
                            decorView.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        } else {
                            @Suppress("DEPRECATION")
                            decorView.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        }
                        // Translucent status has to be cleared and system bar backgrounds drawn
                        // for statusBarColor to take effect.
                        @Suppress("DEPRECATION")
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        @Suppress("DEPRECATION")
                        run {
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                            window.statusBarColor = Color.TRANSPARENT
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            window.insetsController?.setSystemBarsAppearance(
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            )
                        }
                        decorView.requestLayout()
                    } catch (e: Exception) {
                        Log.e(TAG, "设置状态栏透明失败: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "设置状态栏透明失败: ${e.message}")
            }
        }
    }
}
