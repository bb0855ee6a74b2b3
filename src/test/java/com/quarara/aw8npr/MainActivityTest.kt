/*
 * Robolectric tests that start MainActivity through its lifecycle and check what it shows, loads,
 * draws, opens, requests, logs and saves. Most tests build the activity with start, then advance
 * the paused main looper with idle so that delayed work posted by the activity runs. WebView
 * callbacks are reached through the shadow's registered client and fed requests built by request.
 */
package com.quarara.aw8npr

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.webkit.WebResourceRequest
import android.webkit.WebView

import app.restore.RestorerProvider
import app.webview.AppWebChromeClient
import app.webview.AppWebViewClient
import app.webview.TaskRunnable

import example.redirect.RedirectServer

import java.lang.reflect.Proxy
import java.time.Duration

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup runs create, start, post-create, resume and visible, so each test sees a shown
     * activity; the controller is returned so tests can also save state or change configuration.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Moves the paused main looper's clock forward by millis and runs each task due by then; with
     * the default 0 it runs only tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Every method of the proxy answers with the parsed Uri, so the request only serves callers
     * that read getUrl.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    @Test
    fun startShowsWebViewOverWholeWindow() = with(start().get()) {
        assertNull(supportActionBar)
        assertSame(wvMain, findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // -1 is MATCH_PARENT, so the WebView fills the content view both ways.
        assertEquals(listOf(-1, -1), listOf(wvMain.layoutParams.width, wvMain.layoutParams.height))
        assertTrue(shadowOf(wvMain).webViewClient is AppWebViewClient && shadowOf(wvMain).webChromeClient is AppWebChromeClient)
        assertTrue(wvMain.settings.javaScriptEnabled)
        assertEquals(WebView.SCROLLBARS_OUTSIDE_OVERLAY, wvMain.scrollBarStyle)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
    }

    @Test
    fun startLoadsRedirectTargetWithApp() {
        val activity = start().get()
        // Running TaskRunnable on a first activity and draining the looper must leave its WebView
        // without a URL.
        TaskRunnable(activity, 3).run()
        idle()
        assertNull(activity.wvMain.url)
        // The server listens on port 443 of this machine, answers /aw8npr with a 302 to the page,
        // and serves that page with an empty 200.
        val server = RedirectServer("https://redirect.example/page")
        try {
            val wv = start().get().wvMain
            // Polls for up to ten seconds, idling the main looper after each 50 ms sleep so
            // callbacks posted to it can run.
            val deadline = System.currentTimeMillis() + 10_000
            while (wv.url == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                idle()
            }
            // The expected URL is the redirect target with the package name added as the app query
            // parameter.
            assertEquals("https://redirect.example/page?app=com.quarara.aw8npr", wv.url)
        } finally {
            server.stop()
        }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun drawingWaitsForFirstPage() = with(start().get()) {
        val observer = window.decorView.viewTreeObserver
        val client = shadowOf(wvMain).webViewClient
        // Before any page finishes, the pre-draw pass goes through; once onPageFinished sets
        // urlLoaded the next pass is held back, and a later onPageFinished with urlLoaded cleared
        // leaves it false and drawing still held.
        assertTrue(observer.dispatchOnPreDraw())
        client.onPageFinished(wvMain, null)
        assertTrue(urlLoaded)
        assertFalse(observer.dispatchOnPreDraw())
        urlLoaded = false
        client.onPageFinished(wvMain, null)
        assertFalse(urlLoaded || observer.dispatchOnPreDraw())
    }

    @Test
    fun linksToOtherHostsOpenOutside() = with(start().get()) {
        val client = shadowOf(wvMain).webViewClient
        wvMain.loadUrl("https://a.example/start")
        // A link on the same host stays in the WebView (false); another host is handed off and
        // reported as handled (true).
        assertFalse(client.shouldOverrideUrlLoading(wvMain, request("https://a.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(wvMain, request("https://b.example/page/")))
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The trailing slash of the requested path is gone from the intent's data.
        assertEquals("https://b.example/page", intent.dataString)
        // From here Robolectric only starts activities that resolve, so the unknown scheme finds
        // no handler, yet the client must still report the link as handled.
        shadowOf(application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(wvMain, request("nohandler://c.example/")))
    }

    @Test
    fun pageIsFittedAfterStartAndConfigurationChange() {
        val wv = start().get().wvMain
        // The fitting script must not run by 250 ms but must by 300 ms, so its delay falls between
        // them; after a configuration change it must run within 200 ms.
        idle(250)
        assertNull(shadowOf(wv).lastEvaluatedJavascript)
        idle(50)
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("iframe"))
        val controller = start()
        val landscape = Configuration(controller.get().resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(landscape)
        idle(200)
        assertTrue(shadowOf(controller.get().wvMain).lastEvaluatedJavascript.contains("iframe"))
    }

    @Test
    fun backGoesBackThenExitsOnSecondPressWithinTwoSeconds() = with(start().get()) {
        // Two history entries let the first press go back instead of arming the exit.
        shadowOf(wvMain).pushEntryToHistory("1")
        shadowOf(wvMain).pushEntryToHistory("2")
        onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wvMain).goBackInvocations)
        assertFalse(doubleBackToExitPressedOnce)
        onBackPressedDispatcher.onBackPressed()
        assertTrue(doubleBackToExitPressedOnce)
        // After two seconds the flag is cleared, so the third press only arms it again and the
        // fourth, inside the window, finishes.
        idle(2000)
        assertFalse(doubleBackToExitPressedOnce)
        onBackPressedDispatcher.onBackPressed()
        assertFalse(isFinishing)
        onBackPressedDispatcher.onBackPressed()
        assertTrue(isFinishing)
    }

    @Test
    fun startAsksForNotificationsUnlessRationaleIsDue() = with(start().get()) {
        // Start requests only the notification permission, which the manifest must also declare.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(this).lastRequestedPermission.requestedPermissions)
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(POST_NOTIFICATIONS in info.requestedPermissions!!)
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        assertNull(shadowOf(start().get()).lastRequestedPermission)
    }

    @Test
    fun startLogsInitialization() {
        start()
        // The logged message is the event name followed by its parameter map, here the single
        // entry App name=Aw8npr.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "Initialization {App name=Aw8npr}" })
    }

    @Test
    fun saveStoresBackAndLoadedFlags() {
        val controller = start()
        controller.get().doubleBackToExitPressedOnce = true
        val bundle = Bundle()
        controller.saveInstanceState(bundle)
        assertTrue(bundle.getBoolean("doubleBackToExitPressedOnce"))
        // The default of true proves urlLoaded was written, and written as false.
        assertFalse(bundle.getBoolean("urlLoaded", true))
    }

    @Test
    fun restorerProvidersSaveTheirState() {
        val controller = start()
        RestorerProvider(controller.get().savedStateRegistry)
        val bundle = Bundle()
        controller.saveInstanceState(bundle)
        // The Restarter entry must list no classes to recreate, and a provider built from the
        // activity must save an empty bundle.
        val saved = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")!!
        assertEquals(listOf<String>(), saved.getBundle("androidx.savedstate.Restarter")!!.getStringArrayList("classes_to_restore"))
        assertTrue(RestorerProvider(controller.get()).saveState().isEmpty)
    }
}
