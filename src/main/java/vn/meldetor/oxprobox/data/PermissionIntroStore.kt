package vn.meldetor.oxprobox.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracking whether the one-time permission onboarding has already been shown.
 * Persisted in plain SharedPreferences.
 */
object PermissionIntroStore {
    private const val PREFS = "permission_intro"
    private const val KEY_SHOWN = "shown"

    fun isShown(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOWN, false)

    fun markShown(context: Context) {
        prefs(context).edit().putBoolean(KEY_SHOWN, true).apply()
    }

    // Whether the user has already been prompted to enable the Accessibility
    // service. Tracked separately from the intro above.
    private const val KEY_ACCESSIBILITY_PROMPTED = "accessibility_prompted"

    fun isAccessibilityPrompted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ACCESSIBILITY_PROMPTED, false)

    fun markAccessibilityPrompted(context: Context) {
        prefs(context).edit().putBoolean(KEY_ACCESSIBILITY_PROMPTED, true).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
