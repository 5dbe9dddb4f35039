/*
 * Tests how a link pushed by FCM is handled. With YouTube installed and notifications granted, a
 * DISPLAY_LINK message opens an ACTION_VIEW intent and posts one notification.
 * DisplayLinkPayloadHandler.handle is also called directly to check which URLs open and which are
 * sent to the YouTube package.
 */
package vn.meldetor.oxprobox

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import vn.meldetor.oxprobox.displaylink.DisplayLinkPayloadHandler

/** A link pushed by FCM is opened (in the YouTube app for YouTube links) and notified; other links are ignored. */
@RunWith(AppRunner::class)
class DisplayLinkTest {
    private val youtube = "com.google.android.youtube"
    /**
     * Every notification currently posted, read through the NotificationManager shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Pops the next started activity intent; null when nothing was started since the last call.
     */
    private fun nextStarted(): Intent? = shadowOf(app as Application).nextStartedActivity

    @Before
    fun youtubeInstalledAndNotificationsAllowed() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Installing the package lets the handler find YouTube and target it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = youtube })
    }

    @Test
    fun pushedLinkIsOpenedAndNotified() {
        val url = "https://www.youtube.com/watch?v=abc"
        deliverFcm("type" to "DISPLAY_LINK", "url" to url)
        val opened = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
        // A YouTube link is sent to the YouTube app, not left to the chooser.
        assertEquals(youtube, opened.`package`)
        assertEquals(1, notifications.size)

        app.getSystemService(NotificationManager::class.java).cancelAll()
        deliverFcm("type" to "DISPLAY_LINK", "url" to "intent://watch#Intent;scheme=vnd.youtube;end")
        assertNull(nextStarted())
        // An ignored link starts nothing and posts no notification.
        assertEquals(0, notifications.size)
    }

    @Test
    fun onlyWebLinksWithHostOpenAndOnlyYoutubeHostsGoToYoutube() {
        fun open(url: String): Intent? {
            // Calls the handler directly, outside FCM, so each URL's result is the intent it
            // started.
            DisplayLinkPayloadHandler.handle(app, JSONObject().put("url", url))
            return nextStarted()
        }
        // Blank text, non-web schemes and http(s) URLs without a host start nothing.
        for (url in listOf(" ", "javascript:alert(1)", "file:///sdcard/a.mp4", "http:///watch", "https:watch")) assertNull(url, open(url))
        // The host decides, ignoring case and subdomains: youtu.be and any youtube.com host go to
        // YouTube, while a look-alike host or "youtube.com" in the path gets no package.
        mapOf(
            "https://youtu.be/abc" to youtube, "https://M.YouTube.com/watch?v=1" to youtube, "http://youtube.com/x" to youtube,
            "https://notyoutube.com/x" to null, "https://example.com/youtube.com" to null,
        ).forEach { (url, pkg) -> assertEquals(url, pkg, open(url)!!.`package`) }
        shadowOf(app.packageManager).removePackage(youtube)
        // Once YouTube is removed, the link still opens, but with no target package.
        assertNull(open("https://youtu.be/abc")!!.`package`)
    }
}
