/*
 * UI tests of the TV Guide grid: which programme is on air, playing a channel live or a past
 * programme from the archive, the limits of moving the time window, and category chips. open
 * selects a playlist through behindCheck, opens the guide, waits for its hint and returns the
 * loaded live section. guide and onAir fetch programmes from the view model directly, so the tests
 * know which titles the screen must show at the moment they run.
 */
package com.evvotec.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.evvotec.player.data.Kind
import com.evvotec.player.data.Load
import com.evvotec.player.data.Programme
import com.evvotec.player.data.Section
import com.evvotec.player.ui.Screen
import com.evvotec.player.ui.clock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @get:Rule val remote = Remote()
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    private val halfHour = 30 * 60_000L

    private fun open(playlistId: Long): Section {
        remote.behindCheck(playlistId)
        remote.click("TV Guide")
        remote.waitFor("◀ ▶ move in time")
        // The cast throws if the live section is not Ready, hence the wait for the hint first.
        return (remote.vm.sections[Kind.LIVE] as Load.Ready).value
    }

    private fun guide(section: Section, id: String): List<Programme> =
        runBlocking { remote.vm.guide(section.items.first { it.id == id }) }

    /**
     * On air means start ≤ now < end; first throws if no programme covers now.
     */
    private fun onAir(section: Section, id: String, now: Long) = guide(section, id).first { it.start <= now && it.end > now }

    private val player get() = remote.vm.stack.last() as Screen.Player

    @Test fun theGuideShowsTheProgrammeOnAirAndOkPlaysTheChannelLive() {
        val section = open(2) // the XMLTV playlist
        val now = System.currentTimeMillis()
        remote.waitFor(onAir(section, "101", now).title)
        // City Weather's guide is found by its name, its XMLTV id differs.
        remote.waitFor(onAir(section, "103", now).title)
        // OK on the focused channel plays it live, from the first queue item, at its live URL.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.live)
        assertEquals(0, player.index)
        assertTrue(player.queue.item(0).urls.first().endsWith("/live/demo/demo/101"))
    }

    @Test fun aFinishedArchivedProgrammeShowsItsInfoAndPlaysFromTheArchive() {
        val section = open(1) // the Xtream short EPG
        val now = System.currentTimeMillis()
        remote.waitFor(onAir(section, "101", now).title)
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Focused entries are found by their "▶ " prefix.
        val focused = remote.screenText().filter { it.startsWith("▶ ") }
        assertTrue(focused.first().contains("World Report"))
        // Left at the lane's edge moves the window half an hour back; the focus stays where it was.
        remote.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // The latest programme on channel 102 that has ended by now.
        val past = guide(section, "102").last { it.end <= now }
        remote.waitFor(past.title)
        assertEquals(focused, remote.screenText().filter { it.startsWith("▶ ") })
        remote.compose.onNode(hasText(past.title, substring = true) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnLongClick)
        // A long press opens the programme's info with its start and end formatted by clock.
        remote.waitFor("${clock(past.start)} – ${clock(past.end)}")
        remote.click("Play from archive")
        assertFalse(player.live)
        // Archive playback is not live and uses a timeshift URL.
        assertTrue(player.queue.item(0).urls.first().contains("/timeshift/demo/demo/30/"))
    }

    @Test fun theWindowStopsAtItsLimits() {
        val section = open(1)
        val now = System.currentTimeMillis()
        // Rounds now down to a half-hour mark: 10:47 gives 10:30.
        val start = now - now % halfHour
        remote.waitFor(onAir(section, "101", now).title)
        // Sixteen presses are more than the window allows: it stops three hours (six half-hours)
        // before start, as the next two checks show.
        repeat(16) { remote.press(KeyEvent.KEYCODE_DPAD_LEFT) }
        remote.waitFor(clock(start - 6 * halfHour))
        assertFalse(remote.shows(clock(start - 7 * halfHour)))
    }

    @Test fun aCategoryChipNarrowsTheChannels() {
        open(1)
        remote.waitFor("Example News")
        remote.click("Sports", exact = true)
        // Waits up to 10 s for the chip's filter to drop the News channel.
        remote.compose.waitUntil(10_000) { !remote.shows("Example News") }
        assertTrue(remote.shows("Sports One"))
        // Browse's "TV Guide" opens the guide with the category chosen there.
        remote.press(KeyEvent.KEYCODE_BACK)
        remote.click("Live TV")
        remote.click("News", exact = true)
        // Guide opened from Browse after choosing News keeps that category, so Sports One is
        // absent.
        remote.click("TV Guide")
        remote.waitFor("City Weather")
        assertFalse(remote.shows("Sports One"))
    }
}
