package app.webview

import android.app.Activity
import android.webkit.WebChromeClient

/**
 * The WebView's chrome client, made with its activity.
 */
class AppWebChromeClient(activity: Activity) : WebChromeClient()
