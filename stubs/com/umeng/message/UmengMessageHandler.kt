// Stand-in for the push service's message handler (outside code no registry here serves). The
// service's own display of a notification is not part of this stand-in.
package com.umeng.message

import android.content.Context
import com.umeng.message.entity.UMessage

open class UmengMessageHandler {
    open fun dealWithNotificationMessage(context: Context?, msg: UMessage?) {}

    open fun dealWithCustomMessage(context: Context?, msg: UMessage?) {}
}
