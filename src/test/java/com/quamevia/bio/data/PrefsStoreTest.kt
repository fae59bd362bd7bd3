/*
 * Checks that the server address saved by an earlier build of the app reads back as
 * DEFAULT_SERVER_URL, and that the setter strips surrounding spaces and a trailing slash.
 */
package com.quamevia.bio.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PrefsStoreTest {
    @Test
    fun legacyLanAddressReadsAsDefaultAndSetterTrims() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // As an older version of the app saved it.
        ctx.getSharedPreferences("garo_bio_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://192.168.100.238:8798").commit()
        val prefs = PrefsStore(ctx)
        assertEquals(PrefsStore.DEFAULT_SERVER_URL, prefs.serverUrl)

        prefs.serverUrl = "  https://bio.example:8443/ "
        assertEquals("https://bio.example:8443", prefs.serverUrl)
    }
}
