/*
 * Shows the current account's playlists under a title, or a message with a Back action when there
 * are none or no account is set. Each row is drawn by one shared PlaylistItemContent, keyed by the
 * playlist's id through PlaylistItemKey, and every row has the same content type from
 * PlaylistItemContentType.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The account's playlists; choosing one switches to it and returns Home. */
@Composable
fun PlaylistsScreen(vm: AppViewModel) {
    val playlists = vm.account?.playlists.orEmpty()
    Column(Modifier.fillMaxSize()) {
        Text("Playlists", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        if (playlists.isEmpty()) {
            CenterMessage("This account has no playlists.", actionLabel = "Back", onAction = { vm.back() })
            // Leaves only the Column lambda, so no LazyColumn is built for an empty list.
            return@Column
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val row = PlaylistItemContent(playlists, vm)
            // Ids serve as the lazy list keys, so they must be unique within the account's
            // playlists, and a row keeps its state when the list is reordered.
            items(playlists.size, key = PlaylistItemKey({ _, playlist -> playlist.id }, playlists),
                contentType = PlaylistItemContentType(playlists)) { index -> row(this, index) }
        }
    }
}
