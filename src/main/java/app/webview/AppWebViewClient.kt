/*
 * Keeps same-host navigation inside the WebView and sends links to other hosts to an outside app
 * through a browsable VIEW intent. It also reports the first completed page load through the
 * onLoaded callback.
 */
package app.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

class AppWebViewClient(
    private val context: Context,
    private val onLoaded: () -> Unit
) : WebViewClient() {

    /**
     * Set on the first onPageFinished, so onLoaded fires at most once for this client, even across
     * later loads.
     */
    private var pageLoaded = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Report only the first finished page
        if (!pageLoaded) {
            pageLoaded = true
            onLoaded.invoke()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Compares against the page currently shown; when there is no current URL, the WebView
        // handles the load itself.
        val startUrl = view?.url ?: return false
        val startUri = Uri.parse(startUrl) ?: return false
        val requestUrl = request?.url.toString().trimEnd('/')
        val requestUri = Uri.parse(requestUrl) ?: return false
        // Links to another host are opened outside the app
        if (startUri.authority != requestUri.authority) {
            val action = Intent(Intent.ACTION_VIEW, requestUri)
            action.addCategory(Intent.CATEGORY_BROWSABLE)
            try {
                ContextCompat.startActivity(context, action, null)
            } catch (_: ActivityNotFoundException) {}
            // Returns true even when no activity can take the intent, so the WebView never loads a
            // foreign link itself.
            return true
        }
        return false
    }
}
