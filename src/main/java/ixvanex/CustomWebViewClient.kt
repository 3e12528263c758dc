package ixvanex

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calbedex.android_sdk.ui.view.CytezoWebView
import cytezo.CyteZo
import models.UrlPresentation

/**
 * Calls [onLoaded] when a page has loaded. The SDK's own pages load in place; other links open,
 * while the page is interactive, in the in-app browser (a full-screen dialog holding a web view)
 * or in the external one (an ACTION_VIEW intent), as [urlPresentation] says.
 */
internal class CustomWebViewClient(
    private val context: Context,
    private val urlPresentation: UrlPresentation,
    private val onLoaded: () -> Unit
) : WebViewClient() {
    private var interactive = false

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs once per finished page load, so onLoaded may fire more than once.
        onLoaded()
    }

    @Deprecated("Also reached through the WebResourceRequest form on newer systems")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        // Returning false lets the web view load the SDK's own pages itself.
        if (url.startsWith(CyteZo.instance.baseUrl)) return false
        // Every other link is blocked from loading here. It opens elsewhere only while
        // interactive.
        if (interactive) when (urlPresentation) {
            UrlPresentation.IN_APP_BROWSER -> openInApp(url)
            UrlPresentation.EXTERNAL_BROWSER -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        return true
    }

    private fun openInApp(url: String) {
        val browser = CytezoWebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(url)
        }
        Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(browser)
            // The browser's web view is released when the dialog closes.
            setOnDismissListener { browser.release() }
            show()
        }
    }
}
