/*
 * Turns hardware key-down presses into PIN edits, sending digits through typeDigit with the same
 * pin, wrong and onPin state the on-screen pad uses; returning true marks the event consumed,
 * while false passes it on.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as NativeKeyEvent

/** Types digit and numpad keys into the PIN; the delete key removes its last digit. */
internal class PinDialogKeyHandler(private val onPin: (String) -> Boolean, private val pin: MutableState<String>, private val wrong: MutableState<Boolean>) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are ignored so each press types only once.
        if (event.nativeKeyEvent.action != NativeKeyEvent.ACTION_DOWN) return false
        val code = event.nativeKeyEvent.keyCode
        when {
            // KEYCODE_7 minus KEYCODE_0 is 7, so '0' + 7 gives '7'.
            code in NativeKeyEvent.KEYCODE_0..NativeKeyEvent.KEYCODE_9 ->
                typeDigit(onPin, pin, wrong, ('0' + (code - NativeKeyEvent.KEYCODE_0)))
            code in NativeKeyEvent.KEYCODE_NUMPAD_0..NativeKeyEvent.KEYCODE_NUMPAD_9 ->
                typeDigit(onPin, pin, wrong, ('0' + (code - NativeKeyEvent.KEYCODE_NUMPAD_0)))
            code == NativeKeyEvent.KEYCODE_DEL -> { pin.value = pin.value.dropLast(1) }
            else -> return false
        }
        return true
    }
}
