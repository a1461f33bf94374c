/*
 * Drives the umeng_plugin channel through a Session, as Dart would, and checks both the replies
 * and what reached the analytics SDK, read back from the MobclickAgent log tag. Most cases call
 * initUmeng first, because analytics calls are expected to be refused with NOT_INITIALIZED before
 * it. getDeviceId and setPrivacyAgreement are checked without it.
 */
package com.example.umeng_plugin

import com.seltadex.laoli.SessionBase
import com.umeng.commonsdk.UMConfigure
import example.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : SessionBase() {
    private fun call(method: String, arguments: Any? = null) = session.call("umeng_plugin", method, arguments)

    /**
     * Asserts that init itself succeeded, so a later failure points at the method under test and
     * not at setup.
     */
    private fun init() = assertEquals(true, call("initUmeng", mapOf("appKey" to "key", "messageSecret" to "secret")).value)

    /** What reached the analytics service. */
    private fun analytics() = ShadowLog.getLogsForTag("MobclickAgent").map { it.msg }

    @Test
    fun initUmengHandsTheSdkItsSettingsWithDefaults() {
        init()
        val given = UMConfigure.initGiven!!
        // Given no channel, the SDK is expected to receive "default"; the message secret goes in
        // as the push secret.
        assertEquals(listOf("key", "default", "secret"), listOf(given.appKey, given.channel, given.pushSecret))
        assertEquals(false, UMConfigure.logEnabled)
        assertTrue("page collection MANUAL" in analytics())
    }

    @Test
    fun initUmengErrors() {
        // A missing appKey and an empty one fail differently: INVALID_ARGUMENT versus INIT_ERROR.
        assertEquals("INVALID_ARGUMENT", call("initUmeng", mapOf("channel" to "store")).errorCode)
        assertEquals("INIT_ERROR", call("initUmeng", mapOf("appKey" to "")).errorCode)
        // A failed init leaves the gate shut.
        assertEquals("NOT_INITIALIZED", call("logEvent", mapOf("eventId" to "e")).errorCode)
    }

    @Test
    fun everyAnalyticsCallBeforeInitIsRefused() {
        for (method in listOf("logEvent", "onPageStart", "onPageEnd", "setUserId", "clearUserId", "setUserProperties")) {
            // One shared argument map carries every field any of these methods reads, so a refusal
            // cannot come from a missing argument. The method name is the assertion message.
            assertEquals(method, "NOT_INITIALIZED", call(method, mapOf("eventId" to "e", "pageName" to "p", "userId" to "u", "properties" to mapOf("a" to "b"))).errorCode)
        }
        // Refused calls must not log anything to analytics either.
        assertTrue(analytics().isEmpty())
    }

    @Test
    fun logEventSendsObjectEventsOnlyForNonEmptyProperties() {
        init()
        assertNull(call("logEvent", mapOf("eventId" to "open")).value)
        call("logEvent", mapOf("eventId" to "share", "properties" to emptyMap<String, Any>()))
        call("logEvent", mapOf("eventId" to "buy", "properties" to mapOf("sku" to "vip", "price" to 30)))
        // An empty properties map is logged like no map at all; only a non-empty map appears after
        // the event id.
        assertEquals(listOf("event open", "event share", "event buy {sku=vip, price=30}"), analytics().filter { it.startsWith("event") })
        assertEquals("INVALID_ARGUMENT", call("logEvent", mapOf("properties" to mapOf("a" to 1))).errorCode)
    }

    @Test
    fun pagesAreReported() {
        init()
        assertNull(call("onPageStart", mapOf("pageName" to "Home")).value)
        assertNull(call("onPageEnd", mapOf("pageName" to "Home")).value)
        assertEquals("INVALID_ARGUMENT", call("onPageEnd").errorCode)
        // The MANUAL page-collection line written by init also starts with "page ", hence the
        // second filter.
        assertEquals(listOf("page start Home", "page end Home"), analytics().filter { it.startsWith("page ") && "collection" !in it })
    }

    @Test
    fun userIdIsSetAndCleared() {
        init()
        assertNull(call("setUserId", mapOf("userId" to "u1")).value)
        assertNull(call("clearUserId").value)
        assertEquals("INVALID_ARGUMENT", call("setUserId").errorCode)
        assertEquals(listOf("sign in u1", "sign off"), analytics().filter { it.startsWith("sign") })
    }

    @Test
    fun userPropertiesMakeOneProfileCallEachAndSignNobodyIn() {
        init()
        assertNull(call("setUserProperties", mapOf("properties" to mapOf("level" to "vip", "city" to "Hangzhou"))).value)
        // The filter also takes "sign" lines, so the expected list proves that setting properties
        // signs no user in.
        assertEquals(listOf("user profile level vip", "user profile city Hangzhou"), analytics().filter { it.startsWith("user") || it.startsWith("sign") })
        assertEquals("INVALID_ARGUMENT", call("setUserProperties").errorCode)
    }

    @Test
    fun deviceIdNeedsNoInitAndStaysTheSameOnBothChannelsAndAfterARestart() {
        // Asked before any init: first on the analytics channel, then on the push channel, then
        // from a fresh Session built after MainActivity is closed. Session { } is one whose print
        // does nothing.
        val id = call("getDeviceId").value as String
        assertEquals(id, session.call("umeng_push_plugin", "getDeviceId").value)
        session.run("close")
        assertEquals(id, Session { }.call("umeng_plugin", "getDeviceId").value)
    }

    @Test
    fun onlyPrivacyAgreementReachesTheSdk() {
        val before = UMConfigure.policyGrantResult
        assertNull(call("setPrivacyAgreement", mapOf("isAgree" to false)).value)
        // Disagreeing must leave the SDK's grant state exactly as it was, whatever that was.
        assertEquals(before, UMConfigure.policyGrantResult)
        assertNull(call("setPrivacyAgreement", mapOf("isAgree" to true)).value)
        assertEquals(true, UMConfigure.policyGrantResult)
        assertEquals("INVALID_ARGUMENT", call("setPrivacyAgreement").errorCode)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("unknownMethod").notImplemented)
    }
}
