// Stand-in for the one-click login SDK's register view config (a sign-in service, not rebuilt
// here): a view the app adds to one of the SDK's pages, and the id of its root there.
package com.mobile.auth.gatewayauth

import android.view.View

class AuthRegisterViewConfig private constructor(val view: View, val rootViewId: Int) {
    class Builder {
        private var view: View? = null
        private var rootViewId = 0

        fun setView(view: View) = apply { this.view = view }

        fun setRootViewId(rootViewId: Int) = apply { this.rootViewId = rootViewId }

        fun build() = AuthRegisterViewConfig(checkNotNull(view) { "view is required" }, rootViewId)
    }
}
