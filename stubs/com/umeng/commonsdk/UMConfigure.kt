// Stand-in for the analytics/push service's UMConfigure (outside code no registry here serves):
// it keeps what the app hands it and answers an id made once per install and kept.
package com.umeng.commonsdk

import android.content.Context
import java.util.UUID

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    /** What preInit or init was given; the application stands for the process it was given in. */
    class Given(val application: Context, val appKey: String, val channel: String?, val deviceType: Int, val pushSecret: String?)

    var preInitGiven: Given? = null
        private set
    var initGiven: Given? = null
        private set
    var logEnabled = false
        private set
    var policyGrantResult: Boolean? = null
        private set

    fun preInit(context: Context, appKey: String, channel: String?) {
        require(appKey.isNotBlank()) { "appKey is empty" }
        preInitGiven = Given(context.applicationContext, appKey, channel, 0, null)
    }

    fun init(context: Context, appKey: String, channel: String?, deviceType: Int, pushSecret: String?) {
        require(appKey.isNotBlank()) { "appKey is empty" }
        initGiven = Given(context.applicationContext, appKey, channel, deviceType, pushSecret)
    }

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        policyGrantResult = granted
    }

    fun getUMIDString(context: Context): String = installId(context, "umid")

    /** What init was given in the process that [context] belongs to, or null. */
    internal fun initOf(context: Context): Given? = initGiven?.takeIf { it.application === context.applicationContext }

    /** An id made once per install and kept in the app's own storage. */
    internal fun installId(context: Context, name: String): String {
        val prefs = context.getSharedPreferences("umeng_install", Context.MODE_PRIVATE)
        return prefs.getString(name, null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString(name, it).apply() }
    }
}
