// Stand-in for the analytics service's MobclickAgent (outside code no registry here serves):
// it sends nothing anywhere and logs each call it gets, with its values, under its own tag.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    enum class EScenarioType { E_UM_NORMAL }

    enum class PageMode { MANUAL }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    fun setScenarioType(context: Context, type: EScenarioType) = log("scenario $type")

    fun setSessionContinueMillis(millis: Long) = log("session continue $millis ms")

    fun setPageCollectionMode(mode: PageMode) = log("page collection $mode")

    fun onEvent(context: Context, eventId: String) = log("event $eventId")

    fun onEventObject(context: Context, eventId: String, properties: Map<String, Any?>) = log("event $eventId $properties")

    fun onPageStart(pageName: String) = log("page start $pageName")

    fun onPageEnd(pageName: String) = log("page end $pageName")

    fun onProfileSignIn(userId: String) = log("sign in $userId")

    fun userProfile(key: String, value: Any?) = log("user profile $key $value")

    fun onProfileSignOff() = log("sign off")
}
