// Stand-in for the one-click login SDK's pre-fetch listener (a sign-in service, not rebuilt here).
package com.mobile.auth.gatewayauth

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String)
    fun onTokenFailed(vendor: String, ret: String)
}
