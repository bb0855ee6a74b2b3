/*
 * Runs small jobs for MainActivity, chosen by id. Ids 0 and 2 inject a script that fits the page
 * and its first iframe to the window, and id 1 clears the double-back flag. Any other id looks up
 * a remote start URL. The first three touch the WebView or activity state and are posted to it.
 * The lookup does blocking network I/O, so it is run on its own thread and hands its result back
 * through runOnUiThread.
 */
package app.webview

import android.net.Uri

import app.restore.ShowUrlRunnable

import com.quarara.aw8npr.MainActivity

import java.net.HttpURLConnection
import java.net.URL

/**
 * The iframe size is fixed in pixels from the current window size, so the script has to run again
 * after the window changes. Errors inside the page are caught and leave the layout unchanged.
 */
private const val AdaptSize = "(function() {\n    try {\n        document.documentElement.style.height = '100%';\n        document.body.style.height = '100%';\n        document.body.style.margin = '0';\n        document.body.style.padding = '0';\n\n        var iframe = document.querySelector('iframe');\n        if (iframe) {\n            iframe.style.position = 'fixed';\n            iframe.style.top = '0';\n            iframe.style.left = '0';\n            iframe.style.width = window.innerWidth + 'px';\n            iframe.style.height = window.innerHeight + 'px';\n            iframe.style.border = '0';\n        }\n    } catch(e) {}\n})();"

/**
 * Runs one of the activity's WebView tasks, selected by [taskId].
 */
class TaskRunnable(private val activity: MainActivity, private val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                // Stretch the page and its iframe over the whole window
                activity.wvMain.evaluateJavascript(AdaptSize, null)
            }
            // Posted 2000 ms after the first back press, this closes the window for a second press
            // to exit.
            1 -> {
                activity.doubleBackToExitPressedOnce = false
            }
            2 -> {
                // Stretch the page and its iframe over the whole window
                activity.wvMain.evaluateJavascript(AdaptSize, null)
            }
            else -> {
                // Any network or parsing failure is swallowed, and no URL is handed on in that
                // case.
                try {
                    val url = URL("https://redirect.example/aw8npr")
                    val connection = url.openConnection() as HttpURLConnection
                    val redirectedUrl = try {
                        connection.responseCode // sends the request, so the final URL follows any redirect
                        connection.url.toString()
                    } finally {
                        connection.disconnect()
                    }
                    val baseUri = Uri.parse(redirectedUrl)
                    // Appends an app query parameter after any existing ones, then hands the URL
                    // to ShowUrlRunnable with id 28.
                    activity.runOnUiThread(ShowUrlRunnable(activity, 28, baseUri.buildUpon().appendQueryParameter("app", "com.quarara.aw8npr").build().toString()))
                } catch (_: Throwable) {}

            }
        }
    }
}
