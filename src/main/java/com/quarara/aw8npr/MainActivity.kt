/*
 * Hosts one full-screen WebView and configures it in onCreate. That covers window and pre-draw
 * helpers, a notification permission request on Android 13 and later, clients, settings and back
 * handling, and it ends by starting a background URL lookup. wvMain is assigned before any
 * TaskRunnable is posted or started, because the sizing and lookup tasks use it. The fields
 * doubleBackToExitPressedOnce and urlLoaded are shared with those helpers.
 */
package com.quarara.aw8npr

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.content.res.Configuration

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.webview.AppWebChromeClient
import app.webview.AppWebViewClient
import app.webview.PreDrawListener
import app.webview.TaskRunnable
import app.webview.WindowHelper

import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent

class MainActivity : AppCompatActivity() {
    companion object {
        private const val configChangeTaskId = 0
    }
    /**
     * lateinit, so reading it before the assignment in onCreate throws.
     */
    lateinit var wvMain: WebView
    /**
     * Stays true for 2000 ms after a back press on the WebView's first page, until TaskRunnable id
     * 1 resets it.
     */
    var doubleBackToExitPressedOnce = false
    /**
     * Set by the web client's first onPageFinished and written into the saved state.
     */
    var urlLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.setUpWindow(window)
        }
        val content = findViewById<View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(PreDrawListener(this, content))

        // Registered during onCreate because result launchers must exist before the activity is
        // started. The grant result is ignored.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        // Asks only when no rationale is due, which includes the very first request. Once the user
        // has declined, this path stops asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        }

        wvMain = findViewById(R.id.wvMain)
        wvMain.webViewClient = AppWebViewClient(this) { urlLoaded = true }
        wvMain.webChromeClient = AppWebChromeClient(this)
        wvMain.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
        wvMain.isScrollbarFadingEnabled = false
        // Runs the sizing script after 300 ms, giving the first layout time to set the window
        // size.
        wvMain.postDelayed(TaskRunnable(this, 2), 300)
        val settings = wvMain.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.displayZoomControls = false
        settings.allowFileAccess = true
        settings.defaultTextEncodingName = "utf-8"

        // Back navigates the WebView; at its start a second press within the delay closes the app
        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (wvMain.canGoBack()) {
                    wvMain.goBack()
                } else if (doubleBackToExitPressedOnce) {
                    finish()
                } else {
                    doubleBackToExitPressedOnce = true
                    // Clears the flag after 2000 ms, so an exit needs two presses within that
                    // span.
                    wvMain.postDelayed(TaskRunnable(this@MainActivity, 1), 2000)
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
        // The network lookup runs off the UI thread.
        Thread(TaskRunnable(this, 3)).start()

        Firebase.analytics.logEvent("Initialization") {
            param("App name", "Aw8npr")
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reruns the sizing script 200 ms after a configuration change, because the iframe keeps
        // pixel sizes taken from the old window.
        wvMain.postDelayed(TaskRunnable(this, configChangeTaskId), 200)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
            // Only written here; onCreate does not read these keys back.
            savedInstanceState.putBoolean("doubleBackToExitPressedOnce", doubleBackToExitPressedOnce)
            savedInstanceState.putBoolean("urlLoaded", urlLoaded)
    }

}
