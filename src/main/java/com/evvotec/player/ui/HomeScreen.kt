/*
 * Draws the home screen: a header with the account brand's remote logo or a bundled wordmark, the
 * brand name and compact Settings and Diagnostics buttons, then a line naming the current
 * playlist, then a row of four tiles centred in the leftover height. Every button and tile does
 * nothing but call vm.open with a Screen, so navigation itself lives in the view model. Each tile
 * looks up bundled art by name through brandArt and, when that lookup returns 0, draws the
 * material icon chosen by its private Glyph value instead. The Live TV tile asks for focus first,
 * so a remote lands on it when the screen opens.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evvotec.player.data.Kind

/**
 * Private, so only code in this file can use it.
 */
private enum class Glyph { TV, FILM, SERIES, GUIDE }

/** The brand, the playlist in use, and the tiles into Live TV, Movies, Series and the TV guide. */
@Composable
fun HomeScreen(vm: AppViewModel) {
    // Brand colours for the muted playlist line below.
    val brand = LocalBrand.current
    val account = vm.account
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A remote logo from the account's brand wins over the bundled wordmark; when neither
            // exists nothing is drawn here, but the name text that follows still shows.
            val logo = account?.brand?.logoUrl
            val wordmark = brandArt("logo_wordmark")
            when {
                logo != null -> AsyncImage(logo, account.brand.name, Modifier.heightIn(max = 48.dp).widthIn(max = 260.dp))
                // A brandArt result of 0 means no bundled wordmark; a found one is drawn 40dp high
                // at 4:1, so 160dp wide.
                wordmark != 0 -> Image(painterResource(wordmark), account?.brand?.name, Modifier.height(40.dp).aspectRatio(4f))
            }
            Spacer(Modifier.size(14.dp))
            // With no account the name is an empty string, so the row keeps its layout.
            Text(account?.brand?.name ?: "", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes all free width and pushes the two buttons to the right
            // edge.
            Spacer(Modifier.weight(1f))
            ActionButton("Settings", onClick = { vm.open(Screen.Settings) }, icon = Icons.Default.Settings, compact = true)
            Spacer(Modifier.size(8.dp))
            ActionButton("Diagnostics", onClick = { vm.open(Screen.Diagnostics) }, icon = Icons.Default.Info, compact = true)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Playlist: ${vm.playlist?.name ?: "none"}", color = brand.muted, fontSize = 16.sp)
            Spacer(Modifier.size(12.dp))
            ActionButton("Playlists", onClick = { vm.open(Screen.Playlists) }, compact = true)
        }
        // This spacer and the one after the tiles share the free height equally, which centres the
        // tile row vertically.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // autoFocus on this tile only, so the first remote press acts on Live TV.
            Tile("Live TV", "tile_live", Glyph.TV, autoFocus = true) { vm.open(Screen.Browse(Kind.LIVE)) }
            Tile("Movies", "tile_movies", Glyph.FILM) { vm.open(Screen.Browse(Kind.MOVIE)) }
            Tile("Series", "tile_series", Glyph.SERIES) { vm.open(Screen.Browse(Kind.SERIES)) }
            // The guide opens with Screen.Guide's default arguments, unlike the three tiles that
            // pass a Kind to Browse.
            Tile("TV Guide", "tile_guide", Glyph.GUIDE) { vm.open(Screen.Guide()) }
        }
        Spacer(Modifier.weight(1f))
    }
}

/** A tile with its brand art, or the glyph where the brand has none. */
@Composable
private fun Tile(title: String, art: String, glyph: Glyph, autoFocus: Boolean = false, onClick: () -> Unit) {
    // The art name is resolved once per composition; 0 is taken as no bundled art for this brand.
    val res = brandArt(art)
    Focusable(onClick = onClick, modifier = Modifier.size(width = 200.dp, height = 130.dp), autoFocus = autoFocus,
        shape = RoundedCornerShape(16.dp)) {
        if (res != 0) {
            // Crop fills the whole 200 by 130 tile without letterboxing, and the 0.85 alpha dims
            // the art slightly under the white title.
            Image(painterResource(res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.85f)
        } else {
            // The exhaustive when gives each of the four Glyph values its own icon, so a new Glyph
            // must be added here too.
            val icon = when (glyph) {
                Glyph.TV -> Icons.Default.PlayArrow
                Glyph.FILM -> Icons.Default.Star
                Glyph.SERIES -> Icons.AutoMirrored.Filled.List
                Glyph.GUIDE -> Icons.Default.DateRange
            }
            Icon(icon, null, Modifier.align(Alignment.Center).size(44.dp), tint = Color.White)
        }
        // The title sits in the bottom-left corner over either the art or the icon.
        Box(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
