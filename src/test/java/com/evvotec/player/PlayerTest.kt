/*
 * Playback tests: resuming and saving a movie's position, a live stream that fails before it
 * plays, a 404 error, the channel list, wrapping to the first channel, catch-up by day, and
 * choosing an audio track. The relay refuses the first four requests for channel 201's live URL;
 * refused counts them across the player's own retries. player reads the screen on top of the
 * stack, which must then be a Player.
 */
package com.evvotec.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import com.evvotec.player.data.Load
import com.evvotec.player.ui.Screen
import com.evvotec.player.ui.clock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val remote = Remote(autoStart = false)
    private val refused = AtomicInteger()
    // The first try at Sports One fails, ExoPlayer's own retries included.
    private val relay = Relay(refuse = { it.endsWith("/live/demo/demo/201") && refused.incrementAndGet() <= 4 })

    @After fun stop() = relay.server.shutdown()

    private val player get() = remote.vm.stack.last() as Screen.Player

    private fun live(channel: String) {
        remote.click("Live TV")
        remote.click(channel)
    }

    @Test fun aMovieResumesFromItsSavedPositionAndSavesItOnBack() {
        remote.start()
        remote.behindCheck()
        // 2,000 ms is saved, so the Details button reads "Resume 0:02".
        remote.compose.runOnUiThread { remote.vm.prefs.setPosition("1:MOVIE:1001", 2_000) }
        remote.click("Movies")
        remote.click("The Silent Harbor")
        remote.click("Resume 0:02")
        // Ready to play: the player's spinner is gone.
        remote.waitWhileTimePasses {
            remote.vm.stack.last() is Screen.Player &&
                remote.compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        remote.press(KeyEvent.KEYCODE_BACK)
        assertTrue(remote.vm.stack.last() is Screen.Details)
        // It went on from 2 s, and stopped before the end of the 4 s film.
        assertTrue(remote.vm.prefs.position("1:MOVIE:1001") in 2_000L until 4_000L)
    }

    @Test fun aLiveChannelWhoseFirstTryFailsPlaysOnTheRetryAndKeepsThatVariant() {
        remote.startThrough(relay)
        remote.behindCheck()
        live("Sports One")
        // The test waits until liveVariant(1) reads 1 after the refused tries.
        remote.waitWhileTimePasses { remote.vm.prefs.liveVariant(1) == 1 }
        // More than four requests prove a try followed the four refusals.
        assertTrue(relay.seen.count { it.endsWith("/live/demo/demo/201") } > 4)
        // No error remains once the retry plays.
        assertEquals(null, remote.vm.lastError)
    }

    @Test fun aStreamThatIsNotFoundEndsInTheErrorWithItsCode() {
        remote.start()
        remote.behindCheck()
        live("Sports Two")
        remote.waitWhileTimePasses { remote.shows("Stream not found (HTTP 404)") }
        assertTrue(remote.shows("E-3002") && remote.shows("Retry"))
        // The error code in the view model matches the one on screen.
        assertEquals("E-3002", remote.vm.lastError?.code)
    }

    @Test fun theChannelListSwitchesChannel() {
        remote.start()
        remote.behindCheck()
        live("Example News")
        remote.press(KeyEvent.KEYCODE_MENU)
        remote.waitFor("Channels")
        // Down then OK picks the next row, World Report, and the list closes.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        remote.waitFor("World Report")
        assertFalse(remote.shows("Channels"))
        // The live queue is the channel list, so Up and Down zap through it.
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN)
        remote.waitFor("City Weather")
    }

    @Test fun nextOnTheLastChannelGoesRoundToTheFirst() {
        remote.start()
        remote.behindCheck()
        // Late Lounge is the last channel, so Next leads back round to Example News.
        live("Late Lounge")
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        remote.click("Next ▶")
        // Back then Info must leave the player on top and show the new channel.
        remote.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_INFO)
        remote.waitFor("Example News")
        assertTrue(remote.vm.stack.last() is Screen.Player)
    }

    @Test fun theCatchupListShowsTheArchiveByDayAndPlaysAProgramme() {
        remote.start()
        remote.behindCheck()
        live("World Report")
        // A live queue item carries its channel's entry, which the archive call needs.
        val entry = player.queue.item(player.index).entry!!
        val archive = (runBlocking { remote.vm.archive(entry) } as Load.Ready).value
        // The same default-locale day format is used for the archive data and the screen's day
        // headings.
        val day = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
        // A full past day of archive: yesterday's programmes are in it.
        assertTrue(archive.any { day.format(Date(it.start)) == day.format(Date(System.currentTimeMillis() - 86_400_000)) })
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // The first archive entry is treated as the newest, the one that Left shows first.
        val newest = archive.first()
        remote.waitFor("${clock(newest.start)} – ${clock(newest.end)}   ${newest.title}")
        assertTrue(remote.shows(day.format(Date(newest.start))))
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(player.live)
        assertEquals(listOf(newest.title, "World Report · catch-up"), listOf(player.queue.item(0).title, player.queue.item(0).subtitle))
        // Catch-up plays through a timeshift URL and is not live.
        assertTrue(player.queue.item(0).urls.first().contains("/timeshift/demo/demo/60/"))
    }

    @Test fun choosingAnAudioTrackChangesTheSelection() {
        remote.start()
        remote.behindCheck()
        remote.click("Movies")
        remote.click("Paper Kites")
        remote.click("Play")
        remote.press(KeyEvent.KEYCODE_INFO)
        remote.waitFor("0:00 / 0:04")
        // Up from the info bar shows the tracks with the current one ticked; choosing de moves the
        // tick.
        remote.press(KeyEvent.KEYCODE_DPAD_UP)
        remote.waitFor("✓ Audio · en")
        remote.click("Audio · de")
        remote.waitFor("✓ Audio · de")
        assertFalse(remote.shows("✓ Audio · en"))
    }
}
