/*
 * Checks how AppError turns failures into codes. For playback, an HTTP status anywhere in the
 * cause chain decides first; after that come proxy use, the exception type or message, and the
 * Media3 error code. For activation and playlist failures, a network error counts against the
 * proxy when one is in use, while other errors keep their own codes.
 */
package com.evvotec.player.data

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppErrorTest {
    /**
     * A Media3 HTTP status error with no message, no headers and an empty body; only the status
     * matters here.
     */
    private fun http(status: Int) = HttpDataSource.InvalidResponseCodeException(
        status, null, null, emptyMap(), DataSpec(Uri.parse("http://x")), ByteArray(0))

    /**
     * Returns just the code; the default case is live playback with no proxy and an unspecified
     * Media3 code.
     */
    private fun playback(cause: Throwable?, code: Int = PlaybackException.ERROR_CODE_UNSPECIFIED, live: Boolean = true,
        proxied: Boolean = false) = AppError.playback(PlaybackException("x", cause, code), live, proxied).code

    @Test fun playbackErrorsAreClassifiedByCauseAndCode() {
        // The HTTP status is found anywhere in the cause chain and wins over the proxy.
        assertEquals("E-3003", playback(IOException(IOException(http(503))), proxied = true))
        assertEquals("E-3002", playback(http(404)))
        assertEquals("E-3001", playback(http(403)))
        // The same timeout is blamed on the proxy only when playback went through one.
        assertEquals("E-4001", playback(SocketTimeoutException(), proxied = true))
        assertEquals("E-3005", playback(SocketTimeoutException()))
        assertEquals("E-3005", playback(null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        assertEquals("E-3006", playback(ConnectException()))
        // A plain IOException is classed by its message: a reset connection counts as a connection
        // failure, and an unknown message falls to the generic E-3000.
        assertEquals("E-3006", playback(IOException("connection reset by peer")))
        assertEquals("E-3007", playback(null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED))
        assertEquals("E-3008", playback(null, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED))
        assertEquals("E-3009", playback(null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        assertEquals("E-3000", playback(IOException("odd")))
    }

    @Test fun activationAndPlaylistErrorsBlameTheProxyFirst() {
        assertEquals("E-4001", AppError.activation(UnknownHostException(), proxied = true).code)
        assertEquals("E-1001", AppError.activation(UnknownHostException(), proxied = false).code)
        // Not a network error, so the proxy is not blamed even though one is in use.
        assertEquals("E-1002", AppError.activation(IllegalStateException("bad"), proxied = true).code)
        assertEquals("E-2001", AppError.playlist(ConnectException(), proxied = false).code)
        assertEquals("E-2004", AppError.playlist(org.json.JSONException("x"), proxied = true).code)
        // An AppError passed in comes back as the very same instance, not wrapped.
        assertSame(AppError.PLAYLIST_REJECTED, AppError.playlist(AppError.PLAYLIST_REJECTED, proxied = true))
    }
}
