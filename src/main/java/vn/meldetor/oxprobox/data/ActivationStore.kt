/*
 * Keeps one activation flag as a string in a Preferences DataStore named "activation" and exposes
 * it as a boolean. setActivated writes the flag, and isActivated re-reads it on every change.
 */
package vn.meldetor.oxprobox.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.activationDataStore by preferencesDataStore(name = "activation")

/**
 * Persisted activation status. Only [ACTIVATION_STATUS_ACTIVE] counts as
 * activated; anything missing or different reads as not activated.
 */
class ActivationStore(context: Context) {
    // applicationContext keeps the store from holding an Activity.
    private val dataStore = context.applicationContext.activationDataStore

    // Emits again after each setActivated call.
    val isActivated: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[ACTIVATION_STATUS_KEY] == ACTIVATION_STATUS_ACTIVE
    }

    suspend fun setActivated(activated: Boolean) {
        // A false argument writes "INACTIVE" instead of removing the key.
        dataStore.edit { prefs ->
            prefs[ACTIVATION_STATUS_KEY] = if (activated) ACTIVATION_STATUS_ACTIVE else "INACTIVE"
        }
    }
}

const val ACTIVATION_STATUS_ACTIVE = "ACTIVE"

private val ACTIVATION_STATUS_KEY = stringPreferencesKey("activation_status")
