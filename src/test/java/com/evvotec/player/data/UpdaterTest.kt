/*
 * Runs Updater.download against a MockWebServer under Robolectric. A full body lands at
 * updates/update.apk in the cache directory and reports progress values that end at 1. A truncated
 * body or an error status throws and leaves no file there. Both tests check the same fixed path,
 * and each download call passes its own client, user agent and URL.
 */
package com.evvotec.player.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val server = MockWebServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val landed = File(context.cacheDir, "updates/update.apk")

    @After fun stop() = server.shutdown()

    @Test fun downloadReportsProgressStepsAndLandsTheFile() {
        // The body is 300000 bytes, so the landed file length can be checked exactly.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(300_000) { it.toByte() })))
        val steps = ArrayList<Float>()
        val file = Updater(context).download(OkHttpClient(), "UA", server.url("/a.apk").toString()) { steps += it }
        assertEquals(landed, file)
        assertEquals(300_000L, file.length())
        assertEquals(1f, steps.last())
        // Progress values must strictly increase, and the last one must be exactly 1.
        assertTrue(steps.zipWithNext().all { (a, b) -> b > a })
        // The user agent passed to download is sent as the User-Agent header.
        assertEquals("UA", server.takeRequest().getHeader("User-Agent"))
    }

    @Test fun aDownloadThatStopsShortThrowsAndLandsNothing() {
        // Content-Length promises 50 bytes, but only the 5 bytes of "short" arrive before the
        // socket closes, so the download must fail and not keep a partial file.
        server.enqueue(MockResponse().setBody("short").setHeader("Content-Length", "50")
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
        val error = runCatching { Updater(context).download(OkHttpClient(), "UA", server.url("/a.apk").toString()) {} }
        assertTrue(error.isFailure)
        assertFalse(landed.exists())
        server.enqueue(MockResponse().setResponseCode(404))
        val refused = runCatching { Updater(context).download(OkHttpClient(), "UA", server.url("/a.apk").toString()) {} }
        // A 404 status is turned into an exception with this exact message.
        assertEquals("The update server answered HTTP 404.", refused.exceptionOrNull()?.message)
    }
}
