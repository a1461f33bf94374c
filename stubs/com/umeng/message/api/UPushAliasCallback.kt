// Stand-in for the push service's alias callback (outside code no registry here serves).
package com.umeng.message.api

fun interface UPushAliasCallback {
    fun onMessage(isSuccess: Boolean, message: String?)
}
