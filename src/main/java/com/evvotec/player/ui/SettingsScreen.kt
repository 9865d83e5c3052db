/*
 * Builds the settings screen from view-model state: a parental-control card, an app card for
 * version, updates and reloads, and a Back button, with a PIN dialog drawn over them when needed.
 * Buttons either call the view model directly or set the local flow value, and the when block at
 * the end of the Box shows the dialog that matches it. Changing a PIN takes two steps:
 * VERIFY_THEN_CHANGE, and then NEW_AFTER_VERIFY once checkPin accepts the old PIN. The message
 * state holds the last confirmation text, which shows at the bottom of the scrollable body.
 */
package com.evvotec.player.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.BuildConfig

@Composable
fun SettingsScreen(vm: AppViewModel) {
    val colors = LocalBrand.current
    // Kept with remember, so the open dialog survives recomposition but resets to NONE when the
    // screen leaves composition.
    var flow by remember { mutableStateOf(PinFlow.NONE) } // which PIN dialog is open
    // Null hides the confirmation line. Only this screen's actions set it, and each one overwrites
    // the previous text.
    var message by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The body below takes weight(1f), so it scrolls inside the remaining height while the
        // Back button stays visible underneath.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Text("Settings", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))

            // ----- scrollable body -----
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {

                // ===== Parental control =====
                Card {
                    SectionTitle("PARENTAL CONTROL")
                    Spacer(Modifier.height(6.dp))
                    // With no PIN set, the only action offered is creating one, so this path never
                    // asks for a PIN.
                    if (!vm.parentalEnabled) {
                        Text(
                            "Off. Set a PIN to lock adult categories and any category you choose.",
                            color = colors.muted,
                            fontSize = 15.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // CREATE opens NewPinDialog straight away, because there is no existing
                        // PIN to check first.
                        ActionButton("Set a PIN", enabled = true, primary = true, icon = Icons.Default.Lock, onClick = {
                            flow = PinFlow.CREATE
                        })
                    } else {
                        // Label and colour both follow parentalUnlocked: accent when unlocked, ok
                        // when locked.
                        val status = if (vm.parentalUnlocked)
                            "On · unlocked until the app is closed" else "On · locked categories need the PIN"
                        Text(
                            status,
                            color = if (vm.parentalUnlocked) colors.accent else colors.ok,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Adult categories are locked automatically. To lock or unlock any other " +
                                "category, hold OK (or press Menu) on it in the category list.",
                            color = colors.muted,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Shown only while unlocked, since locking an already locked state
                            // would do nothing visible here.
                            if (vm.parentalUnlocked) {
                                ActionButton("Lock now", enabled = true, icon = Icons.Default.Lock, onClick = {
                                    vm.lockNow(); message = "Locked."
                                })
                            }
                            // Enabled only while locked; even then it asks for the current PIN
                            // before a new one can be set.
                            ActionButton(
                                "Change PIN",
                                enabled = !vm.parentalUnlocked,
                                onClick = { flow = PinFlow.VERIFY_THEN_CHANGE },
                            )
                            // Always enabled, and it always goes through PIN verification, whether
                            // the state is locked or unlocked.
                            ActionButton("Turn off", onClick = { flow = PinFlow.VERIFY_THEN_REMOVE })
                        }
                    }
                }

                // ===== App updates =====
                Card {
                    SectionTitle("APP")
                    Spacer(Modifier.height(6.dp))
                    // The account brand name wins, and BuildConfig.BRAND_NAME is used when the
                    // account or its brand is null.
                    Text(
                        "${vm.account?.brand?.name ?: BuildConfig.BRAND_NAME} · version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                        color = Color.White, fontSize = 16.sp,
                    )
                    // A null update, or a null account, means no update is offered. This one value
                    // drives the text, its colour and the Update now button.
                    val update = vm.account?.update
                    // Shows versionName when present, otherwise versionCode; for example a null
                    // name with code 42 reads "Version 42 is available."
                    Text(
                        if (update != null) "Version ${update.versionName ?: update.versionCode} " +
                            "is available." else "You have the latest version.",
                        color = if (update != null) colors.accent else colors.muted,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (update != null) {
                            ActionButton(
                                "Update now",
                                primary = true,
                                onClick = { vm.startUpdate() },
                            )
                        }
                        // The label switches to "Checking…" and taps do nothing while vm.syncing
                        // is true, which stops a second refresh from starting.
                        ActionButton(
                            if (vm.syncing) "Checking…" else "Check for updates",
                            icon = Icons.Default.Refresh,
                            onClick = { if (!vm.syncing) vm.refresh() },
                        )
                        // This passes reloadCatalog = true and has no syncing guard, so it runs even
                        // while a check is in progress.
                        ActionButton("Reload playlists", onClick = { vm.refresh(reloadCatalog = true) })
                    }
                }

                // Placed last in the scrollable column, so a long body can push it below the fold.
                message?.let { Text(it, color = colors.ok, fontSize = 14.sp) }
            }

            Spacer(Modifier.height(12.dp))
            // Outside the scroll area, so it can be reached without scrolling.
            ActionButton("Back", onClick = { vm.back() })
        }

        // ----- PIN dialogs -----
        when (flow) {
            // No dialog; only the settings column is drawn.
            PinFlow.NONE -> {}
            // CREATE, and the second step of Change PIN, share one dialog. Saving calls setPin,
            // closes the flow and sets the confirmation. Dismissing at this step leaves the old
            // PIN in place, because setPin was not called.
            PinFlow.CREATE, PinFlow.NEW_AFTER_VERIFY -> NewPinDialog(
                onDismiss = { flow = PinFlow.NONE },
                onDone = { pin ->
                    vm.setPin(pin)
                    flow = PinFlow.NONE
                    message = "PIN saved. Parental control is on."
                },
            )
            // Trace: a correct old PIN makes checkPin return true, flow becomes NEW_AFTER_VERIFY,
            // and the when above swaps this dialog for NewPinDialog. The Boolean result is passed
            // back to PinDialog in both cases.
            PinFlow.VERIFY_THEN_CHANGE -> PinDialog(
                title = "Enter your current PIN",
                null,
                onDismiss = { flow = PinFlow.NONE },
                onPin = { entered ->
                    val ok = vm.checkPin(entered)
                    if (ok) flow = PinFlow.NEW_AFTER_VERIFY
                    ok
                },
            )
            // Removal only happens inside the ok branch, so a wrong PIN leaves parental control on
            // and this dialog open.
            PinFlow.VERIFY_THEN_REMOVE -> PinDialog(
                title = "Enter your PIN to turn parental control off",
                null,
                onDismiss = { flow = PinFlow.NONE },
                onPin = { entered ->
                    val ok = vm.checkPin(entered)
                    if (ok) {
                        // Runs only after checkPin has accepted the entered PIN.
                        vm.removePin()
                        flow = PinFlow.NONE
                        message = "Parental control is off."
                    }
                    ok
                },
            )
        }
    }
}

/**
 * Wraps a settings section in a full-width column with rounded 16.dp corners, filled with the
 * brand surface colour and outlined in the brand line colour. Children stack vertically with 20.dp
 * of inner padding.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    val colors = LocalBrand.current
    // The clip comes before background and border, so both follow the rounded shape, and padding
    // is applied last so it sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .padding(20.dp),
    ) { content() }
}
