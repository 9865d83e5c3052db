/*
 * Turns failures from device activation, playlist loading and media playback into AppError values
 * with a support code, a title and a hint. The Throwable-based classifiers all use the same order:
 * an existing AppError passes through unchanged, then a network failure while a proxy is set, then
 * a plain network failure, then a catch-all. The status-based classifiers map HTTP codes directly.
 * For playback, an HTTP status found in the cause chain wins over the player's own error code. The
 * private isNetwork helper decides what counts as a connectivity failure in every classifier.
 */
package com.evvotec.player.data

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Application-level error carrying a user-facing code + short title + a plain
 * hint. The hint is what the customer reads; the [code] is cited in support
 * interactions so us and the operator can find the exact case. [report]
 * condenses the code + title to one line for the "Report a problem" log.
 */
class AppError(val code: String, val title: String, val hint: String, cause: Throwable? = null)
    : Exception("$code $title", cause) {

    /**
     * Same text as the exception message, capped at 300 characters; for PLAYLIST_EMPTY it is
     * "E-2003 Playlist is empty".
     */
    val report: String get() = "$code $title".take(300)

    /**
     * The fixed instances below are shared single objects with no cause; playlistHttp returns one
     * of them directly.
     */
    companion object {
        // ── named, fully-scripted cases (no underlying cause) ──
        val PLAYLIST_REJECTED = AppError(
            "E-2002", "Playlist login rejected",
            "The username/password of the playlist are wrong or the subscription has expired at the IPTV provider.")
        val PLAYLIST_EMPTY = AppError(
            "E-2003", "Playlist is empty", "No channels were found at this address.")
        val NO_URL = AppError(
            "E-3004", "Nothing to play", "This item has no stream address in the playlist.")

        // ── classifiers: turn raw throwables into a helpful AppError ──

        fun activation(e: Throwable, proxied: Boolean): AppError = when {
            // Passing an already classified error through stops an error built elsewhere, for
            // example by activationHttp, from being re-wrapped as E-1002.
            e is AppError -> e
            // The proxy check must come before the plain network check, so that with a proxy every
            // network failure reports E-4001 and never E-1001.
            proxied && e.isNetwork() -> AppError("E-4001", "Proxy not reachable",
                "The proxy set for this device is not answering. Check the proxy address in the admin panel, or disable it.", e)
            e.isNetwork() -> AppError("E-1001", "Activation server not reachable",
                "Check the internet connection of the device, then press Reload.", e)
            else -> AppError("E-1002", "Activation server error",
                e.message ?: "Unexpected answer from the activation server.", e)
        }

        // Any status other than 403 or 404 becomes E-1002; with a null message a 500 gives the
        // hint "HTTP 500".
        fun activationHttp(status: Int, message: String?): AppError = when (status) {
            403 -> AppError("E-1004", "Device not recognised",
                "This device's identity no longer matches the server record. Ask support to delete the device so it can register again.")
            404 -> AppError("E-1003", "Unknown brand",
                "The app's brand is not configured on the activation server.")
            else -> AppError("E-1002", "Activation server error", message ?: "HTTP $status")
        }

        // Same order as activation, with E-2xxx codes for the playlist server.
        fun playlist(e: Throwable, proxied: Boolean): AppError = when {
            e is AppError -> e
            proxied && e.isNetwork() -> AppError("E-4001", "Proxy not reachable",
                "The proxy set for this device is not answering.", e)
            e.isNetwork() -> AppError("E-2001", "Playlist server not reachable",
                "The IPTV server is down or the address in the playlist is wrong. Check the internet connection and the playlist URL.", e)
            else -> AppError("E-2004", "Playlist unreadable",
                e.message ?: "The server answered with something that is not a playlist.", e)
        }

        // A 503, for example, gives E-2006 with "HTTP 503" in the hint.
        fun playlistHttp(status: Int): AppError = when (status) {
            401, 403 -> PLAYLIST_REJECTED
            404 -> AppError("E-2005", "Playlist not found",
                "The server answered 404 for the playlist address. The link may have changed.")
            else -> AppError("E-2006", "Playlist server error",
                "The IPTV server answered HTTP $status. Try again later; if it persists contact the provider.")
        }

        // The search starts at e.cause, not at e, and keeps the first InvalidResponseCodeException
        // anywhere down the chain.
        fun playback(e: PlaybackException, live: Boolean, proxied: Boolean): AppError {
            // HTTP status errors from the DataSource are the most actionable.
            val http = generateSequence<Throwable>(e.cause) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()
            // Fills the hints so they name a channel for live playback and a video otherwise.
            val kind = if (live) "channel" else "video"
            return when {
                // The AppErrors in this branch are built without e as their cause.
                http != null -> when (http.responseCode) {
                    // E-3001 also covers every status that is not 404 and not 5xx; a 410 gives
                    // "Stream refused (HTTP 410)" with the generic hint.
                    401, 403 -> AppError("E-3001", "Stream refused (HTTP ${http.responseCode})",
                        "The IPTV provider refused the stream. Usually the subscription expired, the max number of connections is in use, or this device/IP is not allowed.")
                    404 -> AppError("E-3002", "Stream not found (HTTP 404)",
                        "The provider has no stream at this address. The $kind may be offline at the moment.")
                    in 500..599 -> AppError("E-3003", "Provider server error (HTTP ${http.responseCode})",
                        "The IPTV server has a problem. Try again in a minute.")
                    else -> AppError("E-3001", "Stream refused (HTTP ${http.responseCode})",
                        "The provider answered with HTTP ${http.responseCode}.")
                }
                // Only the direct cause is tested here, not deeper links in the chain.
                proxied && e.cause?.isNetwork() == true -> AppError("E-4001", "Proxy not reachable",
                    "The proxy set for this device is not answering.", e)
                // This must come before the network branch, because isNetwork also accepts
                // SocketTimeoutException and would otherwise report timeouts as E-3006.
                e.cause is SocketTimeoutException || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                    AppError("E-3005", "Stream timed out",
                        "The $kind did not send data in time. Slow internet or an overloaded provider server.", e)
                // A null cause is allowed: isNetwork returns false for null, so only the error
                // code can select this branch.
                e.cause.isNetwork() || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                    AppError("E-3006", "Connection failed",
                        "Could not connect to the stream server. Check the internet connection.", e)
                // A numeric range test: it matches every player error code between the two
                // constants, inclusive.
                e.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..
                        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                    AppError("E-3007", "Unreadable stream", "The data the provider sends is not a valid video stream (often an HTML error page).", e)
                // Also a range test, so every decoder code between the two constants maps to
                // E-3008.
                e.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                    AppError("E-3008", "Format not supported by this device",
                        "The device cannot decode this video or audio format (codec: ${e.errorCodeName}).", e)
                e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ->
                    AppError("E-3009", "Fell behind the live stream", "Playback lagged too far behind; the channel restarts.", e)
                else -> AppError("E-3000", "Playback error",
                    "${e.errorCodeName}: ${e.cause?.message ?: e.message ?: "unknown"}", e)
            }
        }

        // Null is never a network error because every is-check fails on null. Other IOExceptions
        // count only when their message contains "unexpected end of stream" or "reset", such as
        // "Connection reset".
        private fun Throwable?.isNetwork(): Boolean =
            this is UnknownHostException || this is ConnectException ||
                this is SocketTimeoutException || this is SSLException ||
                (this is IOException && (message?.contains("unexpected end of stream") == true ||
                    message?.contains("reset") == true))
    }
}
