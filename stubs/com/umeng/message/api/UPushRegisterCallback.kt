// Stand-in for the push service's register callback (outside code no registry here serves).
package com.umeng.message.api

interface UPushRegisterCallback {
    fun onSuccess(token: String?)
    fun onFailure(code: String?, msg: String?)
}
