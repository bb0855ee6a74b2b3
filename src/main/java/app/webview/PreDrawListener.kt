package app.webview

import android.view.View
import android.view.ViewTreeObserver

import com.quarara.aw8npr.MainActivity

/**
 * Keeps [content] from drawing until the activity's first page has loaded.
 */
class PreDrawListener(
    private val activity: MainActivity,
    private val content: View
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (!activity.urlLoaded) {
            return false
        }
        content.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
