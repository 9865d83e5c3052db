/*
 * Draws the app's modal overlays on one shared card: an update prompt driven by the view model's
 * pending update and download state, and a four-digit PIN pad with a two-step flow for choosing a
 * new PIN. ModalCard supplies the dimmed backdrop, the card styling and the handling of Back for
 * the other dialogs. The PIN pad keeps its typed digits and its error flag in remembered state,
 * which both the on-screen keys and a key handler change. typeDigit hands the PIN to the caller's
 * onPin check as soon as the fourth digit is typed. NewPinDialog chains two PIN pads and keeps the
 * first entry until a second entry matches it.
 */
package com.evvotec.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.BuildConfig

/** The modal card surface every overlay shares. Back always is consumed; it dismisses only when onDismiss is set. */
@Composable
fun ModalCard(onDismiss: (() -> Unit)?, content: @Composable () -> Unit) {
    val c = LocalBrand.current
    // Back is always consumed, so with a null onDismiss (a forced update) pressing Back does
    // nothing instead of leaving the screen.
    BackHandler(enabled = true) { onDismiss?.invoke() }
    // The 0.72-alpha black scrim fills the whole screen and dims what lies behind it, while the
    // card is centred and at most 640dp wide.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 640.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(c.background)
                .border(1.dp, c.line, RoundedCornerShape(20.dp))
                .padding(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally) { content() }
    }
}

@Composable
fun UpdateDialog(vm: AppViewModel) {
    // Nothing is drawn while no update is pending, so the dialog appears and disappears with
    // vm.pendingUpdate.
    val p = vm.pendingUpdate ?: return
    val c = LocalBrand.current
    val state = vm.updateState
    // A forced update passes no dismiss action, which turns Back into a no-op, and the "Later"
    // buttons below are hidden as well.
    ModalCard(if (p.force) null else vm::dismissUpdate) {
        Chip(if (p.force) "REQUIRED UPDATE" else "UPDATE AVAILABLE",
            c.accent.copy(alpha = 0.2f), c.accent)
        Spacer(Modifier.height(12.dp))
        // Falls back to the numeric version code when the update has no version name.
        Text("Version ${p.versionName ?: p.versionCode} is ready", color = Color.White,
            fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text("You have ${BuildConfig.VERSION_NAME}", color = c.muted, fontSize = 14.sp)
        p.notes?.let { Spacer(Modifier.height(12.dp))
            Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp,
                textAlign = TextAlign.Center, lineHeight = 22.sp) }
        Spacer(Modifier.height(18.dp))
        when (state) {
            is UpdateState.Downloading -> {
                // A negative progress means the size is unknown: the text drops the percentage and
                // the bar below is indeterminate. A progress of 0.42, for example, shows "42%".
                Text(if (state.progress >= 0) "Downloading… ${(state.progress * 100).toInt()}%"
                     else "Downloading…", color = Color.White, fontSize = 16.sp)
                Spacer(Modifier.height(10.dp))
                if (state.progress >= 0) LinearProgressIndicator(progress = { state.progress }, color = c.accent,
                    trackColor = c.surfaceStrong,
                    modifier = Modifier.fillMaxWidth().height(6.dp))
                else LinearProgressIndicator(color = c.accent, trackColor = c.surfaceStrong,
                    modifier = Modifier.fillMaxWidth().height(6.dp))
            }
            // The install screen has been opened, and "Try again" calls startUpdate once more
            // after the user returns.
            UpdateState.NeedsPermission -> {
                Text("Allow this app to install updates: in the screen that opened, turn the option on,"
                     + " then come back.", color = c.muted, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    ActionButton("Try again", vm::startUpdate, primary = true, autoFocus = true)
                    if (!p.force) ActionButton("Later", vm::dismissUpdate)
                }
            }
            else -> {
                // Failed shares the idle layout, so the user can retry with "Update now" and sees
                // the error message above the buttons.
                if (state is UpdateState.Failed) {
                    Text("E-5001 · ${state.message}", color = c.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    ActionButton("Update now", vm::startUpdate, primary = true, autoFocus = true)
                    if (!p.force) ActionButton("Later", vm::dismissUpdate)
                }
            }
        }
    }
}

/** 4-digit PIN entry; onPin returns whether the entered PIN is accepted. */
@Composable
fun PinDialog(
    title: String, subtitle: String?,
    onDismiss: () -> Unit, onPin: (String) -> Boolean,
) {
    val c = LocalBrand.current
    // The states are kept as MutableState objects rather than only delegated, because typeDigit
    // and the key handler need to change them directly.
    val pinState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf(false) }
    var pin by pinState
    val error by errorState
    ModalCard(onDismiss) {
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        subtitle?.let { Spacer(Modifier.height(6.dp)); Text(it, color = c.muted, fontSize = 15.sp) }
        Spacer(Modifier.height(16.dp))
        // The dots show progress: with "12" typed this draws "●●○○". The pad code keeps the length
        // at four or less.
        Text("●".repeat(pin.length) + "○".repeat(4 - pin.length),
            color = c.accent, fontSize = 28.sp, letterSpacing = 10.sp)
        Spacer(Modifier.height(8.dp))
        if (error) Text("Incorrect PIN", color = c.danger, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        // The bottom row holds delete, zero and submit. Delete removes only the last digit and
        // leaves the error flag as it is.
        val rows = listOf(charArrayOf('1', '2', '3'), charArrayOf('4', '5', '6'),
            charArrayOf('7', '8', '9'), charArrayOf('⌫', '0', '✓'))
        // The remote's digit keys type too, wherever the focus is on the pad.
        Column(Modifier.onKeyEvent(PinDialogKeyHandler(onPin, pinState, errorState)),
            horizontalAlignment = Alignment.CenterHorizontally) { rows.forEach { row ->
            Row { row.forEach { k ->
                Focusable(onClick = { when (k) {
                        '⌫' -> { pin = pin.dropLast(1) }
                        '✓' -> if (pin.length == 4 && !onPin(pin)) { pin = ""; errorState.value = true }
                        else -> typeDigit(onPin, pinState, errorState, k)
                    } }, modifier = Modifier.padding(4.dp).size(width = 72.dp, height = 48.dp),
                    selected = k == '✓', autoFocus = k == '1', shape = RoundedCornerShape(8.dp)) {
                    with(PinDialogDigitLabel(k.toString())) { invoke(it) }
                } } }
        } }
        Spacer(Modifier.height(10.dp))
        // Cancel calls the same onDismiss that Back triggers through ModalCard.
        ActionButton("Cancel", onDismiss)
    }
}

/**
 * Types one digit of a PIN. The fourth digit submits at once. A rejected PIN is cleared and
 * flagged; an accepted one stays at four digits, so further key presses are ignored by the length
 * check.
 */
internal fun typeDigit(onPin: (String) -> Boolean, pin: MutableState<String>, wrong: MutableState<Boolean>, ch: Char) {
    // Once four digits are held, for example after an accepted PIN, further digits are dropped.
    if (pin.value.length >= 4) return
    // Starting a new entry hides the "Incorrect PIN" message from the previous attempt.
    wrong.value = false
    pin.value += ch
    // Typing "1","2","3","4" calls onPin("1234") once. A false result empties the pin and sets the
    // flag, and a true result leaves "1234" in place.
    if (pin.value.length == 4 && !onPin(pin.value)) { pin.value = ""; wrong.value = true }
}

/** Choose-a-PIN flow: enter twice, passes the confirmed PIN to onDone. */
@Composable
fun NewPinDialog(onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // Holds the first PIN entered, and null while the user is still on the first prompt.
    var first by remember { mutableStateOf<String?>(null) }
    // The first prompt accepts any four digits: its onPin stores the PIN in first and returns
    // true, which switches to the confirm prompt.
    if (first == null) {
        PinDialog("Choose a 4-digit PIN",
            "Needed to open locked categories and change parental settings",
            onDismiss, { pin -> first = pin; true })
    } else {
        // The key gives the confirm pad its own identity, so its remembered digits and error flag
        // start empty instead of carrying over the first pad's four digits.
        key("confirm") {
            // A match passes the PIN to onDone. A mismatch resets first to null, which sends the
            // user back to the first prompt to choose again.
            PinDialog("Enter the same PIN again", null, onDismiss, { pin ->
                if (pin == first) { onDone(pin); true } else { first = null; false }
            })
        }
    }
}
