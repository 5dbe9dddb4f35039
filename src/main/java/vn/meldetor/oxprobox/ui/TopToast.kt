package vn.meldetor.oxprobox.ui

import android.content.Context
import android.view.Gravity
import android.widget.Toast

/** Toast hiện ở mép trên màn hình, gọi được cả từ ngữ cảnh không phải Activity (nút nổi). */
object TopToast {
    fun show(context: Context, text: String, long: Boolean = false) {
        Toast.makeText(context.applicationContext, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 48)
        }.show()
    }
}
