// Stand-in for the push service's notification tap handler (outside code no registry here
// serves): launchApp starts the app's launch activity, openUrl views the message's url,
// openActivity starts the app's activity that the message names, with its extra;
// dealWithCustomAction does nothing by default.
package com.umeng.message

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.umeng.message.entity.UMessage

open class UmengNotificationClickHandler {
    open fun launchApp(context: Context?, msg: UMessage?) {
        context ?: return
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    open fun openUrl(context: Context?, msg: UMessage?) {
        val url = msg?.url ?: return
        context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    open fun openActivity(context: Context?, msg: UMessage?) {
        val activity = msg?.activity ?: return
        val intent = Intent().setClassName(context ?: return, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        msg.extra?.forEach { (key, value) -> intent.putExtra(key, value) }
        context.startActivity(intent)
    }

    open fun dealWithCustomAction(context: Context?, msg: UMessage?) {}
}
