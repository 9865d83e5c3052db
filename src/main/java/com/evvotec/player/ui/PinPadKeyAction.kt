/*
 * Runs when a pad key is clicked; the key's text chooses between deleting, submitting or typing a
 * digit, and each choice edits the shared pin and wrong states.
 */
package com.evvotec.player.ui

import androidx.compose.runtime.MutableState

/* Click action of a PIN pad key. */
class PinPadKeyAction(
    private val text: String,
    private val onClear: () -> Unit,
    private val pin: MutableState<String>,
    private val onPin: (String) -> Boolean,
    private val wrong: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        when (text) {
            "⌫" -> { pin.value = pin.value.dropLast(1); wrong.value = false }
            "OK" -> if (onPin(pin.value)) onClear() else wrong.value = true
            else -> typeDigit(onPin, pin, wrong, text[0])
        }
    }
}
