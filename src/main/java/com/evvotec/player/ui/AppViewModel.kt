package com.evvotec.player.ui

import kotlin.text.Regex

/**
 * Matches channel or category names that suggest adult content.
 */
private val ADULT = Regex(
    "(?i)\\b(xxx|adults?|18\\s*\\+|\\+\\s*18|for adults|porn\\w*|erotic\\w*|hot\\s*tv|" +
        "playboy|brazzers)\\b",
)
