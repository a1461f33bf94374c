// Stand-in for the push service's tag callback (outside code no registry here serves).
package com.umeng.message.api

interface UPushTagCallback<T> {
    fun onMessage(isSuccess: Boolean, result: T?)
}
