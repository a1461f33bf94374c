package example

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mobile.auth.gatewayauth.AuthPage
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PrivacyDialogActivity
import com.seltadex.laoli.MainActivity
import com.seltadex.laoli.MyApplication
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Plays Dart and the outside parties (push service, login SDK, the person) against the app under
 * Robolectric: starts MainActivity as Android does, sends Dart's calls, delivers messages, taps and
 * SDK answers, and brings up every Activity the app starts. Everything it sees is printed.
 */
class Session(private val print: (String) -> Unit = ::println) {
    /** The activities brought up, oldest first; only the last one is resumed. */
    private val pages = mutableListOf<ActivityController<out Activity>>()
    private val app = RuntimeEnvironment.getApplication()
    private var analyticsLogged = 0
    private var screen = ""

    /** Every call the app sent to Dart, with its channel. */
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    /** Every Activity the app started. */
    val started = mutableListOf<Intent>()

    val main: ActivityController<MainActivity>
    private val messenger: BinaryMessenger

    init {
        // Animations off, as on a test device: the loading spinner's frames would move the clock.
        ValueAnimator.setDurationScale(0f)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        pages += main
        messenger = main.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dart = { channel, call ->
            toDart += channel to call
            print("dart <- $channel ${call.method} ${call.arguments}")
        }
        settle()
    }

    /** Dart calls [method] on [channel]; the reply fills in (and is printed) when the app answers. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply("$channel $method", print)
        messenger.send(channel, MethodCall(method, arguments), reply)
        settle()
        return reply
    }

    /** Runs one line of an example file (see README.md, "Start"). */
    fun run(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        print("> $text")
        val words = text.split(Regex("\\s+"), limit = 3)
        val rest = words.getOrElse(2) { "" }
        when (words[0]) {
            "push" -> push(words[1], UMessage(JSONObject(rest)))
            "tap" -> tap(words[1], UMessage(JSONObject(rest)))
            "auth" -> auth(words[1], rest)
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
            "close" -> close(main)
            else -> call(words[0], words[1], if (rest.isEmpty()) null else dartValue(JSONObject(rest)))
        }
        settle()
    }

    fun push(kind: String, message: UMessage) {
        val handler = PushAgent.getInstance(app).messageHandler ?: return print("(no message handler registered)")
        when (kind) {
            "notification" -> handler.dealWithNotificationMessage(app, message)
            "custom" -> handler.dealWithCustomMessage(app, message)
        }
        settle()
    }

    fun tap(route: String, message: UMessage) {
        val handler = PushAgent.getInstance(app).notificationClickHandler ?: return print("(no tap handler registered)")
        when (route) {
            "launchApp" -> handler.launchApp(app, message)
            "openUrl" -> handler.openUrl(app, message)
            "openActivity" -> handler.openActivity(app, message)
            "dealWithCustomAction" -> handler.dealWithCustomAction(app, message)
        }
        settle()
    }

    /** The login SDK answers, or the person acts on its pages. */
    fun auth(what: String, rest: String = "") {
        val helper = MyApplication.phoneNumberAuthHelper ?: return print("(login SDK not initialized)")
        val (first, second) = rest.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (what) {
            "success" -> helper.tokenListener?.onTokenSuccess(rest)
            "failed" -> helper.tokenListener?.onTokenFailed(rest)
            "prelogin" -> helper.preLoginListener?.onTokenSuccess(first)
            "prelogin-failed" -> helper.preLoginListener?.onTokenFailed(first, second)
            "click" -> helper.uiClickListener?.onClick(first, page<AuthPage>(), second.ifEmpty { null })
            "privacy" -> page<LoginAuthActivity>()?.let { it.startActivity(Intent(it, PrivacyDialogActivity::class.java)) }
            "back" -> find<ImageView>(page<LoginAuthActivity>()) { it.hasOnClickListeners() }?.performClick()
            "disagree" -> find<Button>(page<PrivacyDialogActivity>()) { it.text == "不同意" }?.performClick()
        }
        settle()
    }

    /** The topmost page of type [T] that is brought up. */
    inline fun <reified T : Activity> page(): T? = activities().lastOrNull { it is T } as T?

    fun activities(): List<Activity> = pages.map { it.get() }

    /** The first view of type [T] under [activity]'s window that matches. */
    inline fun <reified T : View> find(activity: Activity?, crossinline match: (T) -> Boolean): T? =
        activity?.window?.decorView?.let { all(it) }?.firstOrNull { it is T && match(it) } as T?

    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** Runs what is due on the main looper, and brings activities up and down as Android would. */
    fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            pages.firstOrNull { it.get().isFinishing }?.let { close(it) } ?: run {
                val intent = shadowOf(app).nextStartedActivity ?: return show()
                bringUp(intent)
            }
        }
    }

    private fun bringUp(intent: Intent) {
        started += intent
        val extras = intent.extras?.let { bundle -> bundle.keySet().sorted().associateWith { @Suppress("DEPRECATION") bundle.get(it) } }
        // An intent without a component (a URL to view) goes to another app, which is not here.
        val component = intent.component ?: return print("activity started ${intent.action} ${intent.data}")
        val cls = Class.forName(component.className).asSubclass(Activity::class.java)
        print("activity started ${cls.simpleName} ${extras ?: emptyMap<String, Any?>()}")
        // MainActivity is singleTop at the root of its task: starting it again brings the task forward.
        if (cls == MainActivity::class.java && pages.contains(main)) return
        pages.lastOrNull()?.pause()?.stop()
        pages += Robolectric.buildActivity(cls, intent).setup()
    }

    private fun close(page: ActivityController<out Activity>) {
        val wasTop = page === pages.last()
        pages -= page
        print("activity closed ${page.get().javaClass.simpleName}")
        if (wasTop) {
            page.pause().stop().destroy()
            pages.lastOrNull()?.restart()?.resume()
        } else {
            page.destroy()
        }
    }

    /** Prints what reached the analytics service, and what the top page shows when that changes. */
    private fun show() {
        ShadowLog.getLogsForTag("MobclickAgent").drop(analyticsLogged).forEach {
            analyticsLogged++
            print("analytics: ${it.msg}")
        }
        val top = pages.lastOrNull()?.get() ?: return
        val views = all(top.window.decorView).filter { it.isShown }
        val shows = "${top.javaClass.simpleName} \"${top.title}\" " +
            views.filterIsInstance<TextView>().map { it.text.toString() } +
            views.filterIsInstance<WebView>().map { shadowOf(it).lastLoadedUrl }
        if (shows != screen) print("screen: $shows")
        screen = shows
    }

    class Reply(private val label: String, private val print: (String) -> Unit) : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) {
            answer()
            value = result
            print("$label -> $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer()
            this.errorCode = errorCode
            print("$label -> error $errorCode: $errorMessage")
        }

        override fun notImplemented() {
            answer()
            notImplemented = true
            print("$label -> not implemented")
        }

        private fun answer() {
            check(!answered) { "$label answered twice" }
            answered = true
        }
    }

    companion object {
        /** What Dart's codec would hand the app for a JSON value: maps, lists, Int where it fits. */
        fun dartValue(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { dartValue(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { dartValue(value.get(it)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            JSONObject.NULL -> null
            else -> value
        }
    }
}
