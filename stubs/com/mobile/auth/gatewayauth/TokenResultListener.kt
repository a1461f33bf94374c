// Stand-in for the one-click login SDK's token listener (a sign-in service, not rebuilt here).
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(ret: String)
    fun onTokenFailed(ret: String)
}
