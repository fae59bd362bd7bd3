/*
 * Keeps app settings and the last sync outcome in one private SharedPreferences file, as
 * properties that read with a fallback default and write through apply(), which saves
 * asynchronously. Each property maps to one key constant in the companion object, so renaming a
 * constant orphans any value already stored under the old key.
 */
package com.quamevia.bio.data

import android.content.Context
import android.content.SharedPreferences

class PrefsStore(context: Context) {
    private val prefs = context.getSharedPreferences("garo_bio_prefs", Context.MODE_PRIVATE)

    var serverUrl: String
        get() {
            val saved = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
            // The old LAN address is no longer served; fall back to the default server
            return if (saved == LEGACY_LAN_URL) DEFAULT_SERVER_URL else saved
        }
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value.trim().trimEnd('/')).apply()

    /**
     * This property and lastMorningNotifDate read back as an empty string until first written, so
     * an empty value means never set.
     */
    var lastSyncAt: String
        get() = prefs.getString(KEY_LAST_SYNC_AT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_SYNC_AT, value).apply()

    /**
     * Status and summary fall back to fixed Russian strings until something writes them.
     */
    var lastSyncStatus: String
        get() = prefs.getString(KEY_LAST_SYNC_STATUS, "Ожидание") ?: "Ожидание"
        set(value) = prefs.edit().putString(KEY_LAST_SYNC_STATUS, value).apply()

    var lastSyncSummary: String
        get() = prefs.getString(KEY_LAST_SYNC_SUMMARY, "Нет синхронизаций") ?: "Нет синхронизаций"
        set(value) = prefs.edit().putString(KEY_LAST_SYNC_SUMMARY, value).apply()

    /**
     * Any string is stored as given; nothing here checks it against a set of modes.
     */
    var themeMode: String
        get() = prefs.getString(KEY_THEME_MODE, "dark") ?: "dark"
        set(value) = prefs.edit().putString(KEY_THEME_MODE, value).apply()

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, value).apply()

    var voiceCoachMuted: Boolean
        get() = prefs.getBoolean(KEY_VOICE_COACH_MUTED, false)
        set(value) = prefs.edit().putBoolean(KEY_VOICE_COACH_MUTED, value).apply()

    var lastMorningNotifDate: String
        get() = prefs.getString(KEY_LAST_MORNING_NOTIF_DATE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_MORNING_NOTIF_DATE, value).apply()

    companion object {
        // The serverUrl getter returns this when no URL is saved or when the saved one equals
        // LEGACY_LAN_URL.
        const val DEFAULT_SERVER_URL = "https://watch.example"
        private const val LEGACY_LAN_URL = "http://192.168.100.238:8798"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val KEY_LAST_SYNC_STATUS = "last_sync_status"
        private const val KEY_LAST_SYNC_SUMMARY = "last_sync_summary"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_VOICE_COACH_MUTED = "voice_coach_muted"
        private const val KEY_LAST_MORNING_NOTIF_DATE = "last_morning_notif_date"
    }
}
