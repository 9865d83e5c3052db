/*
 * Names five PIN flow states, one of which is NONE.
 */
package com.evvotec.player.ui

internal enum class PinFlow { NONE, CREATE, VERIFY_THEN_CHANGE, NEW_AFTER_VERIFY, VERIFY_THEN_REMOVE }
