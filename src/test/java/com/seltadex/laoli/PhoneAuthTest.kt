/*
 * Exercises PhoneAuthPlugin's channel together with the login SDK's pages. Dart calls go through
 * call(), while Session.auth plays the SDK's answers and the person's taps on LoginAuthActivity
 * and PrivacyDialogActivity. Most cases open the login page with initSDK and then getLoginToken,
 * and keep that reply, which is expected to stay pending until a token answer the plugin accepts.
 * The loading overlay is found through its 登录中... label, and wait lines move the main looper's
 * clock to check its timing.
 */
package com.seltadex.laoli

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PrivacyDialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhoneAuthTest : SessionBase() {
    private val terms = "https://example.com/terms"
    private val privacy = "https://example.com/privacy"
    /**
     * Two protocols named the way Dart's uiConfig names them; the lookup cases resolve names,
     * indexes and URLs against these.
     */
    private val protocols = mapOf("appPrivacyOne" to "《用户协议》", "appPrivacyOneUrl" to terms, "appPrivacyTwo" to "《隐私政策》", "appPrivacyTwoUrl" to privacy)

    private fun call(method: String, arguments: Any? = null) = session.call(PhoneAuthPlugin.CHANNEL, method, arguments)

    private fun helper() = MyApplication.phoneNumberAuthHelper!!

    private fun openLoginPage(uiConfig: Map<String, Any?> = protocols) =
        call("initSDK").let { call("getLoginToken", mapOf("timeout" to 3000, "uiConfig" to uiConfig)) }

    /** The loading overlay's label, while the overlay is on a page. */
    private fun overlayLabel() = session.find<TextView>(session.page<LoginAuthActivity>()) { it.text == "登录中..." }

    /**
     * Checks isShown, because a label that is still attached can be hidden.
     */
    private fun overlayShown() = overlayLabel()?.isShown == true

    @Test
    fun initSdkMakesTheHelperOnceWithTheSecretSetting() {
        // Before initSDK, checkEnvAvailable answers with a map carrying an error instead of
        // failing the call.
        assertEquals("PhoneNumberAuthHelper is null, SDK未初始化", (call("checkEnvAvailable").value as Map<*, *>)["error"])
        assertEquals(mapOf("success" to true, "message" to "SDK初始化成功"), call("initSDK").value)
        val helper = helper()
        assertEquals(session.main.get().getString(R.string.phone_auth_sdk_secret), helper.sdkInfo)
        assertEquals(mapOf("success" to true, "message" to "SDK已初始化"), call("initSDK").value)
        assertSame(helper, helper())
    }

    @Test
    fun checkEnvAvailableRelaysTheSdksVerdict() {
        call("initSDK")
        val ok = call("checkEnvAvailable")
        // The reply stays pending until the SDK answers; whatever string the SDK sends comes back
        // as message.
        session.auth("success", "{\"code\":\"600024\"}")
        assertEquals(mapOf("success" to true, "message" to "{\"code\":\"600024\"}"), ok.value)
        val failed = call("checkEnvAvailable")
        session.auth("failed", "no network")
        assertEquals(mapOf("success" to false, "error" to "no network"), failed.value)
    }

    @Test
    fun accelerateLoginPageRelaysThePreFetch() {
        call("initSDK")
        val ok = call("accelerateLoginPage")
        session.auth("prelogin", "CMCC")
        assertEquals(mapOf("success" to true, "message" to "CMCC"), ok.value)
        val failed = call("accelerateLoginPage")
        session.auth("prelogin-failed", "CUCC timeout")
        // Session.auth splits "CUCC timeout" into two arguments for the SDK listener, and only the
        // second becomes error.
        assertEquals(mapOf("success" to false, "error" to "timeout"), failed.value)
    }

    @Test
    fun getLoginTokenOpensTheConfiguredPageAndAnswersWithTheToken() {
        val reply = openLoginPage(protocols + ("loginBtnText" to "一键登录"))
        assertNotNull(session.find<TextView>(session.page<LoginAuthActivity>()) { it.text == "手机号登录" && it.isShown })
        // uiConfig keys are renamed for the SDK: loginBtnText becomes logBtnText, a default
        // switchAccText is filled in, and each protocol name is paired with its URL.
        val config = helper().authUIConfig!!.values
        assertEquals("一键登录", config["logBtnText"])
        assertEquals("其他手机号登录", config["switchAccText"])
        assertEquals("《用户协议》" to terms, config["appPrivacyOne"])
        assertFalse(helper().queryCheckBoxIsChecked())
        session.auth("success", "{\"code\":\"600000\",\"msg\":\"ok\",\"token\":\"t1\"}")
        assertEquals(mapOf("success" to true, "code" to "600000", "message" to "ok", "token" to "t1"), reply.value)
        assertNull(session.page<LoginAuthActivity>())
    }

    @Test
    fun backButtonQuitsTheLoginPage() {
        val reply = openLoginPage()
        session.auth("back")
        assertNull(session.page<LoginAuthActivity>())
        assertFalse(reply.answered)
    }

    @Test
    fun eachTokenAnswerIsRelayedOnceAfterTheProcessCodes() {
        // Each case pairs what the SDK sends with the map the reply must carry. A bare string is
        // taken as the token, and a JSON success with code 600000 but no token becomes 600011.
        // Other codes are failures. The code is taken from JSON or from a leading number, and left
        // out when neither parses.
        val cases = listOf(
            ("success" to "raw-token") to mapOf("success" to true, "code" to "600000", "message" to "成功", "token" to "raw-token"),
            ("success" to "{\"code\":\"600000\",\"msg\":\"m\"}") to mapOf("success" to false, "code" to "600011", "message" to "获取Token失败", "error" to "m"),
            ("success" to "{\"code\":\"600002\"}") to mapOf("success" to false, "code" to "600002", "message" to "{\"code\":\"600002\"}", "error" to "{\"code\":\"600002\"}"),
            ("failed" to "{\"code\":\"700000\",\"msg\":\"cancel\"}") to mapOf("success" to false, "code" to "700000", "message" to "cancel", "error" to "cancel"),
            ("failed" to "700001 switch") to mapOf("success" to false, "code" to "700001", "message" to "700001 switch", "error" to "700001 switch"),
            ("failed" to "{bad json") to mapOf("success" to false, "message" to "{bad json", "error" to "{bad json"),
        )
        for ((answer, expected) in cases) {
            val reply = openLoginPage()
            // A 600001 success and a 700009 failure are sent first in every case and must leave
            // the reply open.
            session.auth("success", "{\"code\":\"600001\"}")
            session.auth("failed", "{\"code\":\"700009\"}")
            assertFalse(reply.answered)
            session.auth(answer.first, answer.second)
            assertEquals(answer.second, expected, reply.value)
        }
    }

    @Test
    fun loginClickShowsTheOverlayOnlyWhenTheBoxIsTicked() {
        openLoginPage()
        session.auth("click", "700002")
        assertFalse(overlayShown())
        // Ticking the box through the helper, not on the page, is enough for the same click to
        // show the overlay.
        helper().setProtocolChecked(true)
        session.auth("click", "700002")
        assertTrue(overlayShown())
    }

    @Test
    fun checkboxClickForcesTheBoxTicked() {
        openLoginPage()
        // The 700008 click both ticks the box and shows the overlay.
        session.auth("click", "700008")
        assertTrue(helper().queryCheckBoxIsChecked())
        assertTrue(overlayShown())
    }

    @Test
    fun protocolClicksOpenThePageThatTheLookupResolves() {
        openLoginPage()
        // The cases fix this order. An explicit protocolUrl with its name wins. A URL matching a
        // configured one takes that protocol's name, and any other URL opens under 运营商协议. Without
        // a URL, an index of 1 or 2 (even over a name) or a name like 用户协议 or 《隐私协议》 picks a
        // configured protocol. Anything else opens nothing.
        val cases = listOf(
            "{\"protocolUrl\":\"https://other\",\"protocolName\":\"Other\",\"index\":1}" to ("Other" to "https://other"),
            "{\"url\":\"$privacy\",\"urlName\":\"X\"}" to ("《隐私政策》" to privacy),
            "{\"url\":\"https://carrier\"}" to ("运营商协议" to "https://carrier"),
            "{\"index\":2,\"protocolName\":\"用户协议\"}" to ("《隐私政策》" to privacy),
            "{\"protocolIndex\":1}" to ("《用户协议》" to terms),
            "{\"protocolName\":\"《隐私协议》\"}" to ("《隐私政策》" to privacy),
            "{\"protocolName\":\"用户协议\"}" to ("《用户协议》" to terms),
            "{\"index\":3,\"protocolName\":\"x\"}" to null,
            "{\"protocolName\":\"无关\"}" to null,
        )
        for ((json, expected) in cases) {
            val before = session.started.size
            session.auth("click", "700004 $json")
            val opened = session.started.drop(before).map { it.getStringExtra("title") to it.getStringExtra("url") }
            assertEquals(json, listOfNotNull(expected), opened)
        }
        // The opened pages stack up, so the topmost is from the last case that opened one, the
        // 用户协议 lookup.
        val page = session.page<ProtocolWebViewActivity>()!!
        assertEquals("《用户协议》", page.title)
        assertEquals(terms, shadowOf(session.find<WebView>(page) { true }).lastLoadedUrl)
    }

    @Test
    fun privacyDialogGetsDisagreeWhoseTapClosesIt() {
        openLoginPage()
        session.auth("privacy")
        // The click arrives while the privacy dialog is on top and still opens the protocol page.
        session.auth("click", "700009 {\"url\":\"$privacy\"}")
        assertEquals(privacy, session.started.last().getStringExtra("url"))
        assertNotNull(session.find<Button>(session.page<PrivacyDialogActivity>()) { it.text == "不同意" })
        session.auth("disagree")
        assertNull(session.page<PrivacyDialogActivity>())
        assertNotNull(session.page<LoginAuthActivity>())
    }

    @Test
    fun overlayStaysAtLeast800msAndIsForcedAwayAfter15s() {
        openLoginPage()
        session.auth("click", "700008")
        // After the 700008 click the overlay is held until 15 s have passed and removed once the
        // clock reaches that point.
        session.run("wait 14900")
        assertTrue(overlayShown())
        session.run("wait 100")
        assertFalse(overlayShown())
        session.auth("click", "700002")
        // Once the 700002 success reports the box unticked, the overlay goes, but not before 800
        // ms have passed since it showed.
        session.auth("success", "{\"code\":\"700002\",\"isChecked\":false}")
        session.run("wait 700")
        assertTrue(overlayShown())
        session.run("wait 100")
        assertFalse(overlayShown())
    }

    @Test
    fun cancelLoginPageHidesTheOverlayQuitsThePageAndAnswersNull() {
        val reply = openLoginPage()
        session.auth("click", "700008")
        val label = overlayLabel()!!
        val cancel = call("cancelLoginPage")
        assertTrue(cancel.answered)
        assertNull(cancel.value)
        assertNull(session.page<LoginAuthActivity>())
        // Waits out the 800 ms minimum so that the overlay's delayed removal has run.
        session.run("wait 800")
        // The view two levels above the label must have been detached.
        assertNull((label.parent.parent as View).parent)
        assertFalse(reply.answered)
    }

    @Test
    fun destroyingMainActivityRemovesTheTokenListenerAndTheOverlay() {
        val reply = openLoginPage()
        session.auth("click", "700008")
        session.run("close")
        // Closing MainActivity must clear the helper's token listener, so a late token answers
        // nothing.
        assertNull(helper().tokenListener)
        session.run("wait 800")
        assertFalse(overlayShown())
        session.auth("success", "late-token")
        assertFalse(reply.answered)
    }
}
