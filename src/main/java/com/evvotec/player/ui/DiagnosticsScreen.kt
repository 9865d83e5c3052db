package com.evvotec.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.BuildConfig
import java.text.DateFormat
import java.util.Date

/** What the app knows about this device, its account and the last error. */
@Composable
fun DiagnosticsScreen(vm: AppViewModel) {
    val account = vm.account
    val playlist = vm.playlist
    val proxy = vm.proxy
    val error = vm.lastError
    Column(Modifier.fillMaxSize()) {
        Text("Diagnostics", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Field("App", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            Field("Server", BuildConfig.API_BASE_URL)
            Field("MAC", vm.identity.mac)
            Field("Platform", vm.identity.platform)
            Field("Status", account?.device?.let { d ->
                d.status + (d.expiresAt?.let { " · until " + DateFormat.getDateInstance().format(Date(it)) } ?: "")
            } ?: "not synced")
            Field("Playlist", playlist?.let { "${it.name} · ${it.type} · ${it.url.substringAfter("://").substringBefore('/')}" } ?: "none")
            Field("Proxy", proxy?.let { "${it.type} ${it.host}:${it.port}" } ?: "none")
            Field("TV guide", if (vm.guideReady()) "ready" else "not loaded")
            Field("Last error", error?.let { "${it.code} · ${it.title}" } ?: vm.prefs.lastError ?: "none")
            error?.let { Text(it.hint, color = LocalBrand.current.muted, fontSize = 14.sp) }
        }
        Spacer(Modifier.height(12.dp))
        ActionButton("Back", onClick = { vm.back() }, autoFocus = true)
    }
}
