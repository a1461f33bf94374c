/*
 * Shows one protocol document: start() packs a title and URL into the intent, and onCreate uses
 * the title as the activity title and loads the URL into a WebView that is the whole content view.
 */
package com.seltadex.laoli

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

/**
 * 协议详情页：标题显示协议名称，WebView 加载协议 URL。
 */
class ProtocolWebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = WebView(this)
        setContentView(webView)
        // A missing url extra leaves an empty WebView rather than failing.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_URL = "url"

        fun start(activity: Activity, title: String, url: String) {
            activity.startActivity(
                Intent(activity, ProtocolWebViewActivity::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_URL, url)
            )
        }
    }
}
