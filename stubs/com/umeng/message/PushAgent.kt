// Stand-in for the push service's PushAgent (outside code no registry here serves): one per
// process. Registration needs the appKey and messageSecret handed to UMConfigure.init and gives
// a device token made once per install; aliases and tags are kept here, and every answer is
// false until registration has succeeded.
package com.umeng.message

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.api.UPushTagCallback
import com.umeng.message.common.inter.ITagManager

class PushAgent private constructor(private val application: Context) {
    var messageHandler: UmengMessageHandler? = null
    var notificationClickHandler: UmengNotificationClickHandler? = null
    private var registered = false
    private val aliases = mutableMapOf<String, String>()
    val tagManager = TagManager()

    fun register(callback: UPushRegisterCallback) {
        val given = UMConfigure.initOf(application)
        if (given == null || given.pushSecret.isNullOrEmpty()) {
            callback.onFailure("-1", "UMConfigure.init was not given an appKey and a messageSecret")
            return
        }
        registered = true
        callback.onSuccess(UMConfigure.installId(application, "device_token"))
    }

    fun setAlias(alias: String, aliasType: String, callback: UPushAliasCallback) {
        if (registered) aliases[aliasType] = alias
        callback.onMessage(registered, if (registered) "$aliasType:$alias" else "not registered")
    }

    fun deleteAlias(alias: String, aliasType: String, callback: UPushAliasCallback) {
        if (registered) aliases.remove(aliasType, alias)
        callback.onMessage(registered, if (registered) "$aliasType:$alias" else "not registered")
    }

    inner class TagManager {
        private val tags = linkedSetOf<String>()

        fun addTags(callback: UPushTagCallback<ITagManager.Result>, vararg tags: String) {
            if (registered) this.tags.addAll(tags)
            callback.onMessage(registered, ITagManager.Result())
        }

        fun deleteTags(callback: UPushTagCallback<ITagManager.Result>, vararg tags: String) {
            if (registered) this.tags.removeAll(tags.toSet())
            callback.onMessage(registered, ITagManager.Result())
        }

        fun getTags(callback: UPushTagCallback<List<String>>) {
            callback.onMessage(registered, if (registered) tags.toList() else null)
        }
    }

    companion object {
        private var instance: PushAgent? = null

        /** One per process: a new application (as each Robolectric test makes) gets a new agent. */
        fun getInstance(context: Context): PushAgent {
            val application = context.applicationContext
            return instance?.takeIf { it.application === application } ?: PushAgent(application).also { instance = it }
        }
    }
}
