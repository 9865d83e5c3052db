/*
 * Compose UI tests of Live TV browsing: category filters, search, favorites by holding OK, and
 * parental locks on categories. hold long-clicks the clickable node carrying the given text, then
 * waits until the UI is idle. Every test starts from behindCheck() and drives the screen through
 * the remote's clicks, key presses and text checks.
 */
package com.evvotec.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.evvotec.player.data.Category
import com.evvotec.player.data.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule val remote = Remote()

    private fun hold(text: String) {
        remote.compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        remote.compose.waitForIdle()
    }

    @Test fun liveChannelsByCategorySearchAndFavorites() {
        remote.behindCheck()
        remote.click("Live TV")
        remote.waitFor("Late Lounge")
        remote.click("Sports")
        // Choosing Sports narrows the list to that category's channels only.
        assertTrue(remote.shows("Sports One") && !remote.shows("Example News"))
        remote.click("All")
        remote.click("Search")
        remote.waitFor("Type to search")
        remote.compose.onNode(hasSetTextAction()).performTextInput("REPORT")
        // The search "REPORT" matches "World Report", so matching ignores case; the result line
        // appears before the list is checked.
        remote.waitFor("1 · hold OK")
        assertTrue(remote.shows("World Report") && !remote.shows("City Weather"))
        hold("World Report")
        // Holding a channel adds it to the favorites under the key LIVE:102.
        assertEquals(setOf("LIVE:102"), remote.vm.favorites)
        remote.press(KeyEvent.KEYCODE_DPAD_DOWN) // closes the keyboard
        hold("REPORT") // holding OK on the search clears it
        // With the search cleared, the Favorites category lists only the held channel.
        remote.click("★ Favorites")
        assertTrue(remote.shows("World Report") && !remote.shows("Example News"))
    }

    @Test fun aLockedCategoryAsksForTheParentalPin() {
        remote.behindCheck()
        // The PIN is set on the UI thread before Live TV opens, so the lock already applies to the
        // first listing.
        remote.compose.runOnUiThread { remote.vm.setPin("1234") }
        remote.click("Live TV")
        remote.waitFor("Example News")
        // The adult category is locked by its name: its channels are left out of All.
        assertFalse(remote.shows("Late Lounge"))
        // So is a name with 18+ or +18 at its end, its start or before a space.
        for (name in listOf("Movies 18+", "18+ Movies", "+18 Cinema")) assertTrue(name, remote.vm.isCategoryLocked(Kind.LIVE, Category("9", name)))
        remote.click("Adults 18+")
        remote.waitFor("is locked")
        // The four digits typed in order unlock the category and its channels appear.
        remote.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4)
        remote.waitFor("Late Lounge")
        // Unlocked now, holding a category locks it at once.
        hold("News")
        // The category is looked up by id "1" and name, as isCategoryLocked takes both.
        assertTrue(remote.vm.isCategoryLocked(Kind.LIVE, Category("1", "News")))
    }
}
