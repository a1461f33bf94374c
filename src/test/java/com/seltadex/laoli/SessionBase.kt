package com.seltadex.laoli

import com.example.umeng_plugin.push.UmengPushManager
import example.Session
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does, with the example's Session playing Dart and the outside parties. */
@RunWith(RobolectricTestRunner::class)
abstract class SessionBase {
    protected val printed = mutableListOf<String>()
    protected lateinit var session: Session

    @Before
    fun startApp() {
        // Singletons outlive a test under Robolectric; a new process starts without them.
        UmengPushManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MyApplication.phoneNumberAuthHelper = null
        MyApplication.isPhoneAuthInitialized = false
        session = Session { printed += it }
    }

    /** The calls the app sent to Dart under [method], by their arguments. */
    protected fun sentToDart(method: String) = session.toDart.filter { it.second.method == method }.map { it.second.arguments }
}
