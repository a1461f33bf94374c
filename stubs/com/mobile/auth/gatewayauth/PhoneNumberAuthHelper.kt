// Stand-in for the one-click login SDK's PhoneNumberAuthHelper (a sign-in service, not rebuilt
// here): one per process. It keeps what it is handed and does no carrier work: the answers to
// checkEnvAvailable, accelerateLoginPage and getLoginToken come from outside (the example or a
// test) through the listeners it keeps. getLoginToken opens the bare LoginAuthActivity.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.content.Intent

class PhoneNumberAuthHelper private constructor(private val application: Context) {
    var sdkInfo: String? = null
        private set
    var tokenListener: TokenResultListener? = null
        private set
    var preLoginListener: PreLoginResultListener? = null
        private set
    var uiClickListener: AuthUIControlClickListener? = null
        private set
    var authUIConfig: AuthUIConfig? = null
        private set
    val authViews = linkedMapOf<String, AuthRegisterViewConfig>()
    val privacyViews = linkedMapOf<String, AuthRegisterViewConfig>()
    private var checked = false
    internal val pages = mutableListOf<AuthPage>()

    fun setAuthSDKInfo(info: String) {
        sdkInfo = info
    }

    fun setAuthListener(listener: TokenResultListener?) {
        tokenListener = listener
    }

    fun setUIClickListener(listener: AuthUIControlClickListener?) {
        uiClickListener = listener
    }

    /** The checkbox starts from the config's privacy state. */
    fun setAuthUIConfig(config: AuthUIConfig) {
        authUIConfig = config
        checked = config.values["privacyState"] == true
    }

    /** The verdict comes from outside through the token listener. */
    fun checkEnvAvailable(type: Int) {}

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
        preLoginListener = listener
    }

    fun getLoginToken(context: Context, timeout: Int) {
        context.startActivity(Intent(context, LoginAuthActivity::class.java))
    }

    fun quitLoginPage() = finish<LoginAuthActivity>()

    fun quitPrivacyPage() = finish<PrivacyDialogActivity>()

    /** This stand-in shows no loading of its own. */
    fun hideLoginLoading() {}

    fun queryCheckBoxIsChecked() = checked

    fun setProtocolChecked(checked: Boolean) {
        this.checked = checked
    }

    fun addAuthRegistViewConfig(name: String, config: AuthRegisterViewConfig) {
        authViews[name] = config
        pages.forEach { it.showRegistered() }
    }

    fun removeAuthRegisterViewConfig() {
        authViews.clear()
        pages.forEach { it.showRegistered() }
    }

    fun addPrivacyAuthRegistViewConfig(name: String, config: AuthRegisterViewConfig) {
        privacyViews[name] = config
        pages.forEach { it.showRegistered() }
    }

    fun removePrivacyAuthRegisterViewConfig() {
        privacyViews.clear()
        pages.forEach { it.showRegistered() }
    }

    private inline fun <reified T : AuthPage> finish() {
        pages.filterIsInstance<T>().forEach { it.finish() }
    }

    companion object {
        internal var instance: PhoneNumberAuthHelper? = null
            private set

        /** One per process: a new application (as each Robolectric test makes) gets a new helper. */
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
            val application = context.applicationContext
            val helper = instance?.takeIf { it.application === application } ?: PhoneNumberAuthHelper(application)
            instance = helper
            helper.tokenListener = listener
            return helper
        }
    }
}
