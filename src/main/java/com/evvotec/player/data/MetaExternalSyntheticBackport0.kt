/*
 * Declares an empty class that holds no state or behavior.
 */
package com.evvotec.player.data

class `Meta$$ExternalSyntheticBackport0`
