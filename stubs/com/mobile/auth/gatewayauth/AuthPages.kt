// Stand-in for the one-click login SDK's pages (a sign-in service, not rebuilt here): bare
// activities that show only the views the app registered for them.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

abstract class AuthPage : Activity() {
    private lateinit var body: FrameLayout

    abstract fun registered(helper: PhoneNumberAuthHelper): Collection<AuthRegisterViewConfig>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = FrameLayout(this)
        setContentView(body)
        PhoneNumberAuthHelper.instance?.pages?.add(this)
        showRegistered()
    }

    internal fun showRegistered() {
        body.removeAllViews()
        PhoneNumberAuthHelper.instance?.let { registered(it) }?.forEach { config ->
            (config.view.parent as? ViewGroup)?.removeView(config.view)
            body.addView(config.view)
        }
    }

    override fun onDestroy() {
        PhoneNumberAuthHelper.instance?.pages?.remove(this)
        super.onDestroy()
    }
}

/** The login page: shows the views registered for the page body. */
class LoginAuthActivity : AuthPage() {
    override fun registered(helper: PhoneNumberAuthHelper) = helper.authViews.values
}

/** The privacy dialog: shows the views registered for it. */
class PrivacyDialogActivity : AuthPage() {
    override fun registered(helper: PhoneNumberAuthHelper) = helper.privacyViews.values
}
