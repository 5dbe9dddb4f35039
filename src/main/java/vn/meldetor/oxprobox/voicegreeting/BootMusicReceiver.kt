package vn.meldetor.oxprobox.voicegreeting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Phát nhạc khởi động (nếu được bật) khi Box khởi động xong. */
class BootMusicReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val appContext = context.applicationContext
        // goAsync keeps the receiver alive while the store is read; finish runs in finally.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                playBootMusicIfEnabled(appContext)
            } finally {
                pending.finish()
            }
        }
    }
}
