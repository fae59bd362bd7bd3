package com.quamevia.bio

import androidx.test.core.app.ApplicationProvider
import com.quamevia.bio.data.PrefsStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * The backend for the tests: a server on this machine that answers GET /api/overview with [overview]
 * and every POST with [postCode], keeping what the app posted. Points the app's server setting at it.
 */
class Backend : ExternalResource() {
    val server = MockWebServer()
    @Volatile var overview = "{}"
    @Volatile var overviewCode = 200
    @Volatile var postCode = 200
    private val posts = LinkedBlockingQueue<RecordedRequest>()
    val url: String get() = server.url("/").toString().trimEnd('/')

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "GET") MockResponse(overviewCode, body = overview)
                else {
                    posts.add(request)
                    MockResponse(postCode, body = if (postCode == 200) "{}" else "нет")
                }
        }
        server.start()
        PrefsStore(ApplicationProvider.getApplicationContext()).serverUrl = url
    }

    override fun after() = server.close()

    /** The body of the next POST, which must go to [path]; waits up to 5 s. */
    fun nextPost(path: String): String {
        val r = posts.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no POST to $path")
        if (r.url.encodedPath != path) throw AssertionError("POST went to ${r.url.encodedPath}, not $path")
        return r.body?.utf8() ?: ""
    }

    fun noMorePosts() = posts.isEmpty()
}
