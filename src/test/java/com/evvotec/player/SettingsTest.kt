/*
 * Takes the parental-control PIN through set, change and turn-off using the remote's digit keys,
 * checking the view-model after each stage. A wrong current PIN is refused, and after a change
 * only the new PIN passes checkPin.
 */
package com.evvotec.player

import android.view.KeyEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val remote = Remote()

    /**
     * KEYCODE_0 to KEYCODE_9 are consecutive, so '7' maps to KEYCODE_0 + 7.
     */
    private fun pin(digits: String) =
        remote.press(*digits.map { KeyEvent.KEYCODE_0 + (it - '0') }.toIntArray())

    @Test fun aPinIsSetChangedAndTurnedOff() {
        remote.behindCheck()
        remote.click("Settings")
        remote.click("Set a PIN")
        pin("1234")
        remote.waitFor("Enter the same PIN again")
        pin("1234")
        remote.waitFor("PIN saved")
        assertTrue(remote.vm.parentalEnabled)

        remote.click("Change PIN")
        // 9999 is not the current PIN; the app asks for a new PIN only after 1234.
        pin("9999")
        remote.waitFor("Incorrect PIN")
        pin("1234")
        remote.waitFor("Choose a 4-digit PIN")
        pin("5678")
        pin("5678")
        remote.waitFor("PIN saved")
        remote.compose.runOnUiThread { remote.vm.lockNow() }
        assertTrue(remote.vm.checkPin("5678") && !remote.vm.checkPin("1234"))

        remote.click("Turn off")
        pin("5678")
        remote.waitFor("Parental control is off.")
        assertFalse(remote.vm.parentalEnabled)
    }
}
