/*
 * Wraps one track choice as a no-argument callback that, when invoked, passes its captured player,
 * parameters, group, indexes and onSelected unchanged to selectTrack.
 */
package com.evvotec.player.ui

import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class TrackSelectAction(
    private val player: ExoPlayer,
    private val parameters: TrackSelectionParameters,
    private val trackIndex: Int,
    private val group: Tracks.Group,
    private val groupIndex: Int,
    private val onSelected: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        selectTrack(player, parameters, trackIndex, group, groupIndex, onSelected)
    }
}
