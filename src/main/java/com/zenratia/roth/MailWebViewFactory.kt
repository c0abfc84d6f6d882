/*
 * Shows an email body in a native WebView that Flutter embeds as a platform view, with the HTML
 * supplied in the creation arguments. Each view gets its own method channel keyed by its view id,
 * so Dart can tell which view a tapped link came from.
 */
package com.zenratia.roth

import android.content.Context
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Нативный WebView для текста письма: HTML из args["html"] без JavaScript;
 * ссылки не открываются внутри, а уходят в Dart («link» на roth/mailview/<id>).
 */
class MailWebViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map, or have no string under "html", load an empty page.
        val html = (args as? Map<*, *>)?.get("html") as? String ?: ""
        val channel = MethodChannel(messenger, "roth/mailview/$viewId")
        val web = WebView(context)
        web.settings.javaScriptEnabled = false
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Every navigation, link taps included, is reported to Dart as a string.
                channel.invokeMethod("link", request.url.toString())
                // Returning true stops the WebView from loading the URL itself.
                return true
            }
        }
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        return object : PlatformView {
            override fun getView(): View = web
            // Disposing the platform view destroys the WebView, which cannot be reused after that.
            override fun dispose() = web.destroy()
        }
    }
}
