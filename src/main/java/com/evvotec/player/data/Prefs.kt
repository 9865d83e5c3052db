package com.evvotec.player.data

import android.content.Context
import java.util.UUID

/** Tiny key/value store for favorites, watch positions, install id, PIN. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("player", Context.MODE_PRIVATE)

    /** Stable per-install id: a UUID generated once and then kept. */
    fun fallbackInstallId(): String =
        sp.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            // apply() saves in the background; the new id is returned immediately.
            sp.edit().putString("install_id", it).apply()
        }

    /** The account, serialised as one JSON blob. */
    var accountJson: String?
        get() = sp.getString("account", null)
        set(v) { sp.edit().putString("account", v).apply() }

    /** Parental-control PIN hash. */
    var pinHash: String?
        get() = sp.getString("pin_hash", null)
        set(v) { sp.edit().putString("pin_hash", v).apply() }

    /** Category keys put behind the PIN. */
    fun lockedCategories(playlistId: Long): Set<String> =
        sp.getStringSet("locked_$playlistId", emptySet())!!.toSet()

    /** Category keys explicitly taken out from behind the PIN. */
    fun unlockedCategories(playlistId: Long): Set<String> =
        sp.getStringSet("unlocked_$playlistId", emptySet())!!.toSet()

    /**
     * Moves the key between the locked and unlocked sets so it is never in both; one edit writes
     * both sets.
     */
    fun setCategoryLock(playlistId: Long, key: String, locked: Boolean) {
        val set = lockedCategories(playlistId).toMutableSet()
        val unlocked = unlockedCategories(playlistId).toMutableSet()
        if (locked) {
            set.add(key)
            unlocked.remove(key)
        } else {
            set.remove(key)
            unlocked.add(key)
        }
        sp.edit().putStringSet("locked_$playlistId", set).putStringSet("unlocked_$playlistId", unlocked).apply()
    }

    /** The most recent failure reason. */
    var lastError: String?
        get() = sp.getString("last_error", null)
        set(v) { sp.edit().putString("last_error", v).apply() }

    /** The last active playlist (-1 = none). */
    var lastPlaylistId: Long
        get() = sp.getLong("last_playlist", -1L)
        set(v) { sp.edit().putLong("last_playlist", v).apply() }

    /**
     * Copied because the set returned by getStringSet must not be modified.
     */
    fun favorites(playlistId: Long): Set<String> =
        sp.getStringSet("fav_$playlistId", emptySet())!!.toSet()

    fun setFavorites(playlistId: Long, value: Set<String>) {
        sp.edit().putStringSet("fav_$playlistId", value).apply()
    }

    /** Index of the live variant the user chose. */
    fun liveVariant(playlistId: Long): Int = sp.getInt("variant_$playlistId", 0)

    /**
     * The index is stored unchecked; 0 is read back when none was saved.
     */
    fun setLiveVariant(playlistId: Long, index: Int) {
        sp.edit().putInt("variant_$playlistId", index).apply()
    }

    /** Saved playback position in ms (0 = none). */
    fun position(key: String): Long = sp.getLong("pos_${key.hashCode()}", 0L)

    fun setPosition(key: String, positionMs: Long) {
        // Stored under the key's hashCode, so keys with equal hashes share one saved position.
        val k = "pos_${key.hashCode()}"
        // Zero or negative removes the entry, so position() then reads 0 = none.
        if (positionMs > 0) sp.edit().putLong(k, positionMs).apply() else sp.edit().remove(k).apply()
    }
}
