package com.evvotec.player.ui

/**
 * Private, so only code in this file can use it.
 */
private enum class Glyph { TV, FILM, SERIES, GUIDE }
