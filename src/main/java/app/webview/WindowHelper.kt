package app.webview

import android.os.Build
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

import androidx.annotation.RequiresApi

object WindowHelper {

    // Draws the content behind the system bars, which stay hidden until a swipe shows them for a moment
    @RequiresApi(Build.VERSION_CODES.R)
    fun setUpWindow(window: Window) {
        window.setDecorFitsSystemWindows(false)
        window.insetsController?.let {
            it.hide(WindowInsets.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
