/*
 * Runs Prefs under Robolectric on the application context and checks that category locks and
 * favourites are stored per numeric key, and playback positions per string key.
 */
package com.evvotec.player.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())

    @Test fun aCategoryLockMovesBetweenTheLockedAndUnlockedSets() {
        prefs.setCategoryLock(1, "LIVE:5", true)
        // Locking puts the category in the locked set only.
        assertEquals(setOf("LIVE:5") to emptySet<String>(), prefs.lockedCategories(1) to prefs.unlockedCategories(1))
        prefs.setCategoryLock(1, "LIVE:5", false)
        // Unlocking moves the category into the unlocked set rather than dropping it.
        assertEquals(emptySet<String>() to setOf("LIVE:5"), prefs.lockedCategories(1) to prefs.unlockedCategories(1))
        // A key that was never touched has an empty unlocked set.
        assertEquals(emptySet<String>(), prefs.unlockedCategories(2))
    }

    @Test fun favoritesAndPositionsAreKeptPerKeyAndZeroRemovesAPosition() {
        prefs.setFavorites(1, setOf("LIVE:1"))
        prefs.setFavorites(2, setOf("MOVIE:9"))
        assertEquals(setOf("LIVE:1"), prefs.favorites(1))
        prefs.setPosition("1:MOVIE:9", 65_000)
        prefs.setPosition("2:MOVIE:9", 5_000)
        assertEquals(65_000L, prefs.position("1:MOVIE:9"))
        prefs.setPosition("1:MOVIE:9", 0)
        // Writing zero for one key reads back as zero and leaves the same media under another key
        // unchanged.
        assertEquals(0L to 5_000L, prefs.position("1:MOVIE:9") to prefs.position("2:MOVIE:9"))
    }
}
