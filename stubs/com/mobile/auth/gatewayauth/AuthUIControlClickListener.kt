// Stand-in for the one-click login SDK's UI click listener (a sign-in service, not rebuilt here).
package com.mobile.auth.gatewayauth

import android.content.Context

fun interface AuthUIControlClickListener {
    fun onClick(code: String?, context: Context?, jsonString: String?)
}
