/*
 * Names five overlay states, one of which is NONE.
 */
package com.evvotec.player.ui

internal enum class Overlay { NONE, INFO, CHANNELS, TRACKS, CATCHUP }
