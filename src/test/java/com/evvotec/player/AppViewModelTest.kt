/*
 * Robolectric tests of the view model: favorites kept per playlist, a metadata cache that also
 * remembers misses, and a cap on concurrent guide requests. The two network tests start the app
 * through a Relay that records each request and counts the most in flight at once, and its server
 * is shut down after each test.
 */
package com.evvotec.player

import com.evvotec.player.data.Kind
import com.evvotec.player.data.MediaEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule val remote = Remote(autoStart = false)
    /**
     * Short EPG requests are held 300 ms and all others answered at once, so concurrent guide
     * calls overlap long enough for the peak to reach the cap.
     */
    private val relay = Relay(delayMs = { if ("get_short_epg" in it) 300 else 0 })

    @After fun stop() = relay.server.shutdown()

    private fun movie(id: String, name: String, year: String?) = MediaEntry(id, name, null, "10", "mp4", null, year = year)

    @Test fun favoritesAreKeptPerPlaylist() {
        remote.start()
        remote.behindCheck(1)
        val vm = remote.vm
        val news = MediaEntry("101", "Example News", null, "1", null, null)
        // The favorite is added on the UI thread under playlist 1: it is absent after
        // behindCheck(2) and back after behindCheck(1).
        remote.compose.runOnUiThread { vm.toggleFavorite(Kind.LIVE, news) }
        remote.behindCheck(2)
        assertEquals(emptySet<String>(), vm.favorites)
        remote.behindCheck(1)
        assertEquals(setOf("LIVE:101"), vm.favorites)
    }

    @Test fun metadataIsCachedAndMissesAreRemembered() {
        remote.startThrough(relay)
        remote.behindCheck()
        val vm = remote.vm
        // Counts meta requests for a title with spaces sent as %20, e.g. "The Silent Harbor" as
        // "The%20Silent%20Harbor".
        fun asks(title: String) = relay.seen.count { "/api/v1/meta/movie?title=${title.replace(" ", "%20")}" in it }
        runBlocking {
            repeat(2) { assertEquals("Lena Ostrova", vm.meta(Kind.MOVIE, movie("1001", "The Silent Harbor", "2019"))?.director) }
            // Each title is asked for twice but requested once: a hit is cached and a null result
            // is remembered as well.
            repeat(2) { assertNull(vm.meta(Kind.MOVIE, movie("1004", "Backyard Astronauts", "2020"))) }
            assertNull(vm.meta(Kind.LIVE, movie("101", "Example News", null)))
        }
        assertEquals(1, asks("The Silent Harbor"))
        assertEquals(1, asks("Backyard Astronauts"))
        // A LIVE entry never reaches the meta endpoint at all.
        assertEquals(0, relay.seen.count { "Example%20News" in it })
    }

    @Test fun atMostFourGuideRequestsRunAtOnce() {
        remote.startThrough(relay)
        remote.behindCheck()
        val vm = remote.vm
        // Resets the peak so requests made during startup do not count.
        relay.mostAtOnce.set(0)
        runBlocking(Dispatchers.Default) {
            (1..10).map { async { vm.guide(MediaEntry("$it", "Channel $it", null, "1", null, null)) } }.awaitAll()
        }
        assertEquals(10, relay.seen.count { "get_short_epg" in it })
        // All ten calls reach the relay, yet no more than four are ever in flight together.
        assertEquals(4, relay.mostAtOnce.get())
    }
}
