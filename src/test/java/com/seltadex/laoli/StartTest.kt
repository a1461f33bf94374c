/*
 * Starts the app through SessionBase and checks that MainActivity answers a call on each plugin
 * channel.
 */
package com.seltadex.laoli

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : SessionBase() {
    @Test
    fun mainActivityAnswersOnEachChannel() {
        assertTrue(session.main.get().application is MyApplication)
        assertTrue(session.call("umeng_plugin", "getDeviceId").value is String)
        // Only that some answer came back is checked here, not its value.
        assertTrue(session.call("umeng_push_plugin", "getDeviceToken").answered)
        assertEquals(false, (session.call(PhoneAuthPlugin.CHANNEL, "checkEnvAvailable").value as Map<*, *>)["success"])
    }
}
