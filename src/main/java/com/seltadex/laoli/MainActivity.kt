/*
 * Hosts the Flutter engine and attaches the app's native channels to it: a Umeng plugin, and a
 * PhoneAuthPlugin bound to this activity whose MethodChannel handler hands every call to it.
 */
package com.seltadex.laoli

import com.example.umeng_plugin.UmengPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var phoneAuthPlugin: PhoneAuthPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(UmengPlugin())
        val plugin = PhoneAuthPlugin(this)
        phoneAuthPlugin = plugin
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PhoneAuthPlugin.CHANNEL)
            .setMethodCallHandler { call, result -> plugin.handleMethodCall(call, result) }
    }

    override fun onDestroy() {
        // PhoneAuthTest expects this to drop the login SDK's token listener and the loading
        // overlay when MainActivity goes.
        phoneAuthPlugin?.onDetachedFromActivity()
        super.onDestroy()
    }
}
