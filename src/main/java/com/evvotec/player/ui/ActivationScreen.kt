package com.evvotec.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/**
 * The device is not usable yet (or the sync failed): what to give the operator to activate it,
 * the sync error if any, Reload and Diagnostics.
 */
@Composable
fun ActivationScreen(vm: AppViewModel) {
    val brand = LocalBrand.current
    val account = vm.account
    val device = account?.device
    val mac = device?.mac ?: vm.identity.mac
    val reload = if (vm.syncing) "Checking…" else "Reload"
    val syncError = vm.syncError
    if (syncError != null) {
        ErrorView(
            syncError,
            primaryLabel = reload,
            onPrimary = { if (!vm.syncing) vm.refresh() },
            secondaryLabel = "Diagnostics",
            onSecondary = { vm.open(Screen.Diagnostics) },
            footnote = "Device MAC $mac",
        )
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 720.dp).clip(RoundedCornerShape(20.dp)).background(brand.surface).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(account?.brand?.name ?: "Activation", color = brand.muted, fontSize = 16.sp)
            Text("Activate this device", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            Field("MAC", mac)
            device?.let {
                Field("Device key", it.deviceKey)
                Field("Status", it.status)
                it.expiresAt?.let { at -> Field(if (at < System.currentTimeMillis()) "Expired" else "Expires", DateFormat.getDateInstance().format(Date(at))) }
            }
            account?.portalUrl?.let {
                Spacer(Modifier.height(14.dp))
                Text("Give the MAC and key to your provider, or enter them at", color = brand.muted, fontSize = 15.sp)
                Text(it, color = brand.accent, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            account?.brand?.supportText?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = brand.muted, fontSize = 14.sp)
            }
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ActionButton(reload, onClick = { if (!vm.syncing) vm.refresh() }, primary = true, autoFocus = true)
                ActionButton("Diagnostics", onClick = { vm.open(Screen.Diagnostics) })
            }
        }
    }
}

@Composable
internal fun Field(label: String, value: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LocalBrand.current.muted, fontSize = 15.sp, modifier = Modifier.width(130.dp))
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
