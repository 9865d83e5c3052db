/*
 * UI tests of the detail pages: a movie shows its metadata and resumes a saved position, and a
 * series list that fails once can be retried before a series opens. The relay refuses only the
 * first get_series request; failedOnce is set by that refusal.
 */
package com.evvotec.player

import com.evvotec.player.ui.Screen
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule val remote = Remote(autoStart = false)
    private val failedOnce = AtomicBoolean()
    /**
     * Appending & also matches action=get_series as the last query parameter, while
     * action=get_series_info never matches.
     */
    private val relay = Relay(refuse = { "action=get_series&" in "$it&" && !failedOnce.getAndSet(true) })

    @After fun stop() = relay.server.shutdown()

    @Test fun movieDetailsShowTheMetadataAndResumeASavedPosition() {
        remote.start()
        remote.behindCheck()
        // 65_000 ms is saved, which the page shows as "Resume 1:05".
        remote.compose.runOnUiThread { remote.vm.prefs.setPosition("1:MOVIE:1001", 65_000) }
        remote.click("Movies")
        remote.click("The Silent Harbor")
        remote.waitFor("A lighthouse keeper finds a message")
        for (text in listOf("★ 7.4", "2019", "1h 44m", "PG-13", "Drama · Mystery", "Ann Carver", "Lena Ostrova",
                "Some signals wait years.", "Trailer", "Resume 1:05")) {
            assertTrue(text, remote.shows(text))
        }
        remote.click("From start")
        // "From start" resets the saved position to 0, and the player's first item keeps the same
        // key.
        assertEquals(0L, remote.vm.prefs.position("1:MOVIE:1001"))
        val player = remote.vm.stack.last() as Screen.Player
        assertEquals("1:MOVIE:1001", player.queue.item(0).key)
    }

    @Test fun aFailedSeriesListIsRetriedThenASeriesOpensWithItsMetadata() {
        remote.startThrough(relay)
        remote.behindCheck()
        remote.click("Series")
        // E-2006 is the error shown for the refused list, and "Try again" loads it anew.
        remote.waitFor("E-2006")
        remote.click("Try again")
        remote.click("Harbor Lights")
        remote.waitFor("TV-14")
        assertTrue(remote.shows("★ 8.0") && remote.shows("2020"))
        // Xtream series list no episodes: the catalog's hidden strings (README).
        remote.waitFor("No episodes are available for this series.")
    }
}
