package vn.meldetor.oxprobox.voicegreeting

import android.view.WindowManager
import android.widget.TextView

/**
 * One floating overlay button window, kept alongside its WindowManager.LayoutParams and current
 * size so it can be resized in place.
 */
internal class OverlayButtonWindow(
    val view: TextView,
    val params: WindowManager.LayoutParams,
    var sizeDp: Int,
    val label: String,
)
