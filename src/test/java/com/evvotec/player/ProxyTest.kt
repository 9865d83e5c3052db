/*
 * Launches the app with a cached account whose proxy is a recording Relay, opens a live channel,
 * and checks that the sync, the stream list and the stream all went through the relay at the port
 * the view-model reports.
 */
package com.evvotec.player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    @get:Rule val remote = Remote(autoStart = false)
    private val relay = Relay()

    @After fun stop() = relay.server.shutdown()

    @Test fun theAccountsProxyCarriesEveryRequestAndTheStream() {
        remote.startThrough(relay)
        remote.behindCheck()
        remote.click("Live TV")
        remote.click("Example News")
        // Waits on the relay's log rather than the screen, since the stream request only shows up
        // there once playback starts.
        remote.compose.waitUntil(20_000) { relay.seen.any { "/live/demo/demo/101" in it } }
        assertTrue(relay.seen.any { it.endsWith("/api/v1/device/sync") })
        assertTrue(relay.seen.any { "action=get_live_streams" in it })
        assertEquals(relay.server.port, remote.vm.proxy?.port)
    }
}
