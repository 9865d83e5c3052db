/*
 * Covers the update offer's two paths. Without the install permission, Update now opens the
 * unknown-sources settings; once the permission is granted and the activity resumes, the package
 * goes to the installer through a content URI. A forced offer, injected by a Relay whose edit sets
 * force on the sync answer, survives both back and dismissUpdate.
 */
package com.evvotec.player

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.evvotec.player.ui.UpdateState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val remote = Remote(autoStart = false)
    private val relay = Relay(edit = { it.put("force", true) })
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After fun stop() = relay.server.shutdown()

    @Test fun theUpdateAsksForTheInstallPermissionThenGoesToTheInstaller() {
        remote.start()
        remote.click("Update now")
        remote.waitFor("Allow this app to install updates")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The user allows it and comes back to the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stepping back to STARTED and then to RESUMED plays the user's return from settings; the
        // installer is expected to start only after this.
        remote.scenario!!.moveToState(Lifecycle.State.STARTED)
        remote.scenario!!.moveToState(Lifecycle.State.RESUMED)
        // Idle marks the update flow as finished, so the installer intent has been started by
        // then.
        remote.compose.waitUntil(20_000) { remote.vm.updateState == UpdateState.Idle }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.evvotec.player.updates", installer.data!!.authority)
        // The installer can read the content URI only through this grant flag.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun aForcedUpdateCannotBeDismissed() {
        remote.startThrough(relay)
        remote.waitFor("REQUIRED UPDATE")
        // Waits for the sync through the relay to finish, so the forced offer it carried is in
        // place before back and dismissUpdate are tried.
        remote.compose.waitUntil(20_000) { !remote.vm.syncing }
        remote.press(KeyEvent.KEYCODE_BACK)
        remote.compose.runOnUiThread { remote.vm.dismissUpdate() }
        assertTrue(remote.shows("REQUIRED UPDATE") && remote.shows("Update now"))
        assertFalse(remote.shows("Later"))
        // The cached account still holds the force flag that the relay's edit put in.
        assertTrue(JSONObject(remote.vm.prefs.accountJson!!).getJSONObject("update").getBoolean("force"))
    }
}
