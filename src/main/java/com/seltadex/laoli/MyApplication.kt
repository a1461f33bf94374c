/*
 * Keeps process-wide state for the one-tap phone login. A lifecycle callback records which
 * activity is resumed, and initPhoneNumberAuthSDK creates the SDK helper, gives it the secret from
 * resources and publishes it in companion fields that other code reads. Initialisation happens on
 * demand, not in onCreate, so the helper stays null until something calls it.
 */
package com.seltadex.laoli

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // PhoneAuthPlugin falls back to the resumed activity when it looks for the auth page host.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentResumedActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // The identity check leaves the field alone when a different activity is recorded,
                // so a late pause of an older activity cannot wipe out the current one.
                if (currentResumedActivity === activity) currentResumedActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * 初始化一键登录 SDK：创建 helper 并设置密钥；异常时返回 false。
     */
    fun initPhoneNumberAuthSDK(): Boolean {
        return try {
            val helper = PhoneNumberAuthHelper.getInstance(this, object : TokenResultListener {
                override fun onTokenSuccess(ret: String) {
                    Log.d(TAG, "onTokenSuccess: $ret")
                }

                override fun onTokenFailed(ret: String) {
                    Log.e(TAG, "onTokenFailed: $ret")
                }
            })
            helper.setAuthSDKInfo(getString(R.string.phone_auth_sdk_secret))
            phoneNumberAuthHelper = helper
            // Both fields are set only after setAuthSDKInfo returns, so a throw leaves the helper
            // null and the flag false, and the method answers false.
            isPhoneAuthInitialized = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "一键登录SDK初始化失败: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "MyApplication"
        var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
        var isPhoneAuthInitialized = false
        var currentResumedActivity: Activity? = null
    }
}
