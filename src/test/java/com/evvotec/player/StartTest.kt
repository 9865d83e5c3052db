/*
 * Drives the app from launch with the stubs running. It covers the activation screen with the
 * device's details, the home tiles, switching playlists, the error kept for diagnostics, and back
 * at the root leaving the app. The Remote rule launches MainActivity before each test, and most
 * tests call behindCheck to dismiss the update offer and pick a playlist first.
 */
package com.evvotec.player

import android.view.KeyEvent
import com.evvotec.player.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val remote = Remote()

    @Test fun theAppStartsOnActivationWithTheStandInsRefusal() {
        remote.waitFor("Activate this device")
        // The device is the one from the first sync answer; its mac must be the identity the app
        // made for itself.
        val device = remote.vm.account!!.device
        assertEquals(remote.vm.identity.mac, device.mac)
        assertTrue(remote.shows(device.mac) && remote.shows(device.deviceKey) && remote.shows("pending"))
        assertEquals(listOf(Screen.Activation), remote.vm.stack.toList())
        // The packaged resources answer by name at the ids the first R.java gave them.
        assertEquals(0x7f050002, remote.activity.resources.getIdentifier("bg_home", "drawable", "com.evvotec.player"))
        // Later closes the update offer; Diagnostics opens from Activation.
        remote.click("Later")
        remote.click("Diagnostics")
        remote.waitFor("Last error")
        assertTrue(remote.shows("pending") && remote.shows(BuildConfig.API_BASE_URL))
    }

    @Test fun homeTilesOpenLiveTvAndTheGuide() {
        remote.behindCheck()
        remote.waitFor("Live TV")
        // Center presses the focused tile, which the test expects to be Live TV, since Browse
        // opens next.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        remote.waitFor("Example News")
        assertTrue(remote.vm.stack.last() is Screen.Browse)
        remote.press(KeyEvent.KEYCODE_BACK)
        remote.click("TV Guide")
        remote.waitFor("◀ ▶ move in time")
        assertTrue(remote.vm.stack.last() is Screen.Guide)
    }

    @Test fun playlistsSwitchThePlaylistAndReturnHome() {
        remote.behindCheck(1)
        remote.click("Playlists")
        // Picking another playlist replaces the whole stack with Home and stores its id, 2 here,
        // as the last one.
        remote.click("Example IPTV + XMLTV guide")
        remote.waitFor("Playlist: Example IPTV + XMLTV guide")
        assertEquals(listOf(Screen.Home), remote.vm.stack.toList())
        assertEquals(2L, remote.vm.prefs.lastPlaylistId)
    }

    @Test fun diagnosticsShowTheLastError() {
        // The M3U playlist ends in an error (the catalog's hidden strings), which is kept.
        remote.behindCheck(3)
        remote.click("Live TV")
        remote.waitFor("Try again")
        remote.press(KeyEvent.KEYCODE_BACK)
        remote.click("Diagnostics")
        // Any error code starts with E-, so this waits until diagnostics has drawn an error before
        // lastError is read.
        remote.waitFor("E-")
        val error = remote.vm.lastError!!
        assertTrue(remote.shows("${error.code} · ${error.title}") && remote.shows(error.hint))
    }

    @Test fun backAtTheRootLeavesTheApp() {
        remote.waitFor("Activate this device")
        remote.press(KeyEvent.KEYCODE_BACK) // closes the update offer
        assertTrue(!remote.activity.isFinishing)
        remote.press(KeyEvent.KEYCODE_BACK)
        // With the offer closed and activation as the only screen, a second back finishes the
        // activity.
        assertTrue(remote.activity.isFinishing)
    }
}
