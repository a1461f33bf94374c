/*
 * Checks the umeng_push_plugin channel and the push handlers the app registers. Dart-side calls go
 * through call(), while Session.push and Session.tap play the push service delivering a message
 * and the person tapping a notification. What the app sends back to Dart is read with sentToDart,
 * by method name. initPush is expected to fail until initUmeng has run on the analytics channel.
 */
package com.example.umeng_plugin.push

import android.app.NotificationManager
import android.content.Context
import com.seltadex.laoli.MainActivity
import com.seltadex.laoli.ProtocolWebViewActivity
import com.seltadex.laoli.SessionBase
import com.umeng.message.entity.UMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : SessionBase() {
    private fun call(method: String, arguments: Any? = null) = session.call("umeng_push_plugin", method, arguments)

    private fun initPush() {
        session.call("umeng_plugin", "initUmeng", mapOf("appKey" to "key", "messageSecret" to "secret"))
        assertEquals(true, call("initPush").value)
    }

    private fun message(json: String) = UMessage(JSONObject(json))

    /**
     * The data map inside the most recent call to Dart for method.
     */
    private fun data(method: String) = (sentToDart(method).last() as Map<*, *>)["data"]

    @Test
    fun initPushRegistersWithInitsSecretAndKeepsTheToken() {
        // The first onLog is expected during start-up, before any Dart call.
        assertEquals("✅ UmengPushManager 已设置", (sentToDart("onLog").first() as Map<*, *>)["message"])
        assertNull(call("getDeviceToken").value)
        // Before initUmeng the registration is expected to fail, answer false and log a ❌ line.
        assertEquals(false, call("initPush").value)
        assertTrue((sentToDart("onLog").last() as Map<*, *>)["message"].toString().startsWith("❌ 推送注册失败"))
        initPush()
        val token = (sentToDart("onTokenRefresh").single() as Map<*, *>)["token"]
        assertEquals(token, call("getDeviceToken").value)
        // Once registered, a repeat answers true without registering again.
        assertEquals(true, call("initPush").value)
        assertEquals(1, sentToDart("onTokenRefresh").size)
    }

    @Test
    fun aliasesAndTagsAnswerFalseBeforeInitPush() {
        assertEquals(false, call("setAlias", mapOf("alias" to "u1", "aliasType" to "T")).value)
        assertEquals(false, call("removeAlias", mapOf("alias" to "u1", "aliasType" to "T")).value)
        assertEquals(false, call("addTags", mapOf("tags" to listOf("vip"))).value)
        assertEquals(false, call("removeTags", mapOf("tags" to listOf("vip"))).value)
        // Before init, getTags answers an empty list, not false or an error.
        assertEquals(emptyList<String>(), call("getTags").value)
    }

    @Test
    fun aliasIsSetAndRemoved() {
        initPush()
        assertEquals(true, call("setAlias", mapOf("alias" to "u1", "aliasType" to "T")).value)
        assertEquals(true, call("removeAlias", mapOf("alias" to "u1", "aliasType" to "T")).value)
        assertEquals("INVALID_ARGUMENT", call("setAlias", mapOf("alias" to "u1")).errorCode)
    }

    @Test
    fun tagsAreAddedRemovedAndListed() {
        initPush()
        assertEquals(true, call("addTags", mapOf("tags" to listOf("vip", "hangzhou"))).value)
        assertEquals(true, call("removeTags", mapOf("tags" to listOf("hangzhou"))).value)
        assertEquals(listOf("vip"), call("getTags").value)
        // An empty tags list is rejected just as a missing one is.
        assertEquals("INVALID_ARGUMENT", call("addTags", mapOf("tags" to emptyList<String>())).errorCode)
        assertEquals("INVALID_ARGUMENT", call("removeTags").errorCode)
    }

    @Test
    fun permissionFollowsWhetherNotificationsAreEnabled() {
        assertEquals(true, call("requestPermission").value)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Turning notifications off in the shadow NotificationManager flips both answers:
        // requestPermission is expected to report the same state as isPermissionGranted.
        shadowOf(manager).setNotificationsEnabled(false)
        assertEquals(false, call("isPermissionGranted").value)
        assertEquals(false, call("requestPermission").value)
    }

    @Test
    fun setBadgeAnswersNull() {
        val reply = call("setBadge", mapOf("count" to 3))
        assertTrue(reply.answered)
        assertNull(reply.value)
    }

    @Test
    fun notificationMessageReachesDartWithExtraOverridingTheBaseFields() {
        initPush()
        session.push("notification", message("""{"msg_id":"m1","title":"t","text":"b","extra":{"title":"x","page":"inbox"}}"""))
        // The extra's title replaces the message title and its page key is added. body comes from
        // text, and messageId appears both inside data and at the top. A notification is reported
        // with isBackground false.
        val expected = mapOf("data" to mapOf("title" to "x", "body" to "b", "messageId" to "m1", "page" to "inbox"), "isBackground" to false, "messageId" to "m1")
        assertEquals(expected, sentToDart("onMessageReceived").single())
    }

    @Test
    fun passThroughMessageReachesDartAndKeepsTheRawTextOfABadPayload() {
        initPush()
        session.push("custom", message("""{"msg_id":"m2","custom":"{\"type\":\"sync\",\"messageId\":\"x\"}"}"""))
        // The custom string is parsed as JSON and becomes data, its messageId overriding msg_id
        // inside data, while the top-level messageId stays msg_id. Pass-through messages are
        // reported as background.
        val expected = mapOf("data" to mapOf("messageId" to "x", "type" to "sync"), "isBackground" to true, "messageId" to "m2")
        assertEquals(expected, sentToDart("onMessageReceived").single())
        session.push("custom", message("""{"msg_id":"m3","custom":"not json"}"""))
        // Custom text that cannot be parsed is kept verbatim under the custom key.
        assertEquals(mapOf("messageId" to "m3", "custom" to "not json"), data("onMessageReceived"))
    }

    @Test
    fun tapOnEachRouteReachesDartAndOpensWhatTheRouteNames() {
        initPush()
        val page = ProtocolWebViewActivity::class.java.name
        for (route in listOf("openUrl", "openActivity", "dealWithCustomAction", "launchApp")) {
            // Every message carries both url and activity, so each route can open what it names;
            // body is null because the message has no text.
            session.tap(route, message("""{"msg_id":"$route","title":"t","url":"https://example.com/e","activity":"$page"}"""))
            val expected = mapOf("data" to mapOf("title" to "t", "body" to null, "messageId" to route), "messageId" to route)
            assertEquals(expected, sentToDart("onNotificationTapped").last())
        }
        assertEquals(4, sentToDart("onNotificationTapped").size)
        // There are three starts for four taps: dealWithCustomAction starts nothing, and openUrl
        // starts a view intent without a component, so its data string is compared. launchApp's
        // MainActivity start is recorded even though Session keeps the existing page.
        assertEquals(listOf("https://example.com/e", page, MainActivity::class.java.name), session.started.map { it.component?.className ?: it.dataString })
    }

    @Test
    fun tapCustomJsonOverridesExtraAndABadPayloadIsDropped() {
        initPush()
        session.tap("openUrl", message("""{"msg_id":"m","title":"t","extra":{"k":"extra","title":"e"},"custom":"{\"k\":\"custom\"}"}"""))
        // Precedence is custom over extra over the base fields: custom's k wins over extra's k,
        // and extra's title wins over the message's.
        assertEquals(mapOf("title" to "e", "body" to null, "messageId" to "m", "k" to "custom"), data("onNotificationTapped"))
        session.tap("openUrl", message("""{"msg_id":"m","custom":"bad {"}"""))
        // On a tap, a custom string that fails to parse is dropped entirely, unlike in a
        // pass-through message.
        assertEquals(mapOf("title" to null, "body" to null, "messageId" to "m"), data("onNotificationTapped"))
    }
}
