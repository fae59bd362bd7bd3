/*
 * Checks that ApiClient reports problems as failed Results: an error reply carries "HTTP <code>:
 * <body>" in its message, and an address that cannot be parsed fails the call instead of throwing.
 */
package com.quamevia.bio.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @get:Rule val backend = Backend()

    @Test
    fun failedFetchCarriesCodeAndBodyAndBadAddressDoesNotThrow() = runBlocking {
        backend.overviewCode = 503
        backend.overview = "перезапуск"
        val fetch = ApiClient.fetchOverview(backend.url)
        assertEquals("HTTP 503: перезапуск", fetch.exceptionOrNull()?.message)

        // A mistyped server address fails the call instead of crashing the app.
        assertTrue(ApiClient.fetchOverview("watch example").isFailure)
        assertTrue(ApiClient.postWeight("watch example", 80.5).isFailure)
    }
}
