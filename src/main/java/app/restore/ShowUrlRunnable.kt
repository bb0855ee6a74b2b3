package app.restore

import com.quarara.aw8npr.MainActivity

/**
 * Loads [url] into the activity's WebView; run on the UI thread.
 */
class ShowUrlRunnable(private val activity: MainActivity, taskId: Int, private val url: String) : Runnable {
    override fun run() {
        activity.wvMain.loadUrl(url)
    }
}
