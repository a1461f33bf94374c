// Stand-in for the push service's notification tap handler (outside code no registry here
// serves): launchApp starts the app's launch activity; the other routes do nothing by default.
package com.umeng.message

import android.content.Context
import android.content.Intent
import com.umeng.message.entity.UMessage

open class UmengNotificationClickHandler {
    open fun launchApp(context: Context?, msg: UMessage?) {
        context ?: return
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    open fun openUrl(context: Context?, msg: UMessage?) {}

    open fun openActivity(context: Context?, msg: UMessage?) {}

    open fun dealWithCustomAction(context: Context?, msg: UMessage?) {}
}
