/*
 * A WebView that runs a bank payment page, with JavaScript, DOM storage and multiple windows
 * turned on. A payment starts with loadCardPayment (a plain GET) or loadD3S (a form POST); each
 * stores urlBack and the listener, which are read later during navigation. Every navigation goes
 * through handle, which reports success or failure on a urlBack prefix match, lets web addresses
 * load, and hands any other scheme to the listener as an Intent. The chrome client forwards load
 * progress. It also opens new-window requests as child web views in popupContainer, which share
 * the same listener and urlBack.
 */
package com.norneno.presentation.feature.webpayment.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.norneno.data.dto.payment.D3S
import com.norneno.data.dto.payment.UrlBack
import java.net.URLEncoder

/**
 * Shows a bank payment page and tells the listener when it returns to the success or fail address;
 * links to other apps are handed to the listener, pages opening new windows get them in the popup container.
 */
@SuppressLint("SetJavaScriptEnabled")
class NorneNoWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface Listener {
        fun onPaymentSuccess()
        fun onPaymentFail()
        fun onLoadingStarted()
        fun onLoadingProgress(progress: Int)
        fun onOpenApp(intent: Intent)
        fun onOpenAppForResult(intent: Intent, requestCode: Int)
    }

    private var listener: Listener? = null
    private var urlBack: UrlBack? = null
    /**
     * When this is null, onCreateWindow refuses every new-window request.
     */
    private var popupContainer: FrameLayout? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        webViewClient = PaymentClient()
        webChromeClient = PaymentChromeClient()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setPopupContainer(container: FrameLayout?) {
        popupContainer = container
    }

    fun loadCardPayment(url: String, urlBack: UrlBack, listener: Listener) {
        this.urlBack = urlBack
        this.listener = listener
        loadUrl(url)
    }

    fun loadD3S(d3s: D3S, listener: Listener) {
        urlBack = d3s.urlBack
        this.listener = listener
        // Only the values are URL-encoded; keys are joined as they are, e.g. {"a": "x y", "b":
        // "1&2"} gives "a=x+y&b=1%262".
        val body = d3s.params.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        // Kotlin's toByteArray uses UTF-8 by default, which matches the encoding of the values.
        postUrl(d3s.url, body.toByteArray())
    }

    /** True when the address ends the payment or belongs to another app, so the page does not load it. */
    private fun handle(url: String): Boolean {
        val back = urlBack
        when {
            // Success is checked before fail; an empty prefix is skipped, because every address
            // starts with the empty string.
            back != null && back.success.isNotEmpty() && url.startsWith(back.success) -> listener?.onPaymentSuccess()
            back != null && back.fail.isNotEmpty() && url.startsWith(back.fail) -> listener?.onPaymentFail()
            // Web and about: addresses return false, so the page loads them itself.
            url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:") -> return false
            else -> listener?.onOpenApp(
                if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        }
        // Returning true stops the WebView from loading the address, both after a payment result
        // and after handing it to another app.
        return true
    }

    private inner class PaymentClient : WebViewClient() {
        /**
         * Both overloads route through handle, so platforms that call either the request form or
         * the older string form behave the same way.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = handle(request.url.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String) = handle(url)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Called for every page start, redirects included, so the listener may hear it several
            // times in one payment.
            listener?.onLoadingStarted()
        }
    }

    private inner class PaymentChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            listener?.onLoadingProgress(newProgress)
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Returning false tells the WebView that no window was created.
            val container = popupContainer ?: return false
            // The popup gets its own PaymentClient from its init, and shares the listener and
            // urlBack, so a return address reached inside it still reports.
            val popup = NorneNoWebView(context).also { it.listener = listener; it.urlBack = urlBack }
            // This replaces the popup's progress-reporting chrome client; the popup only removes
            // itself on close and cannot open further windows.
            popup.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    container.removeView(window)
                }
            }
            container.addView(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            resultMsg.sendToTarget()
            return true
        }
    }
}
