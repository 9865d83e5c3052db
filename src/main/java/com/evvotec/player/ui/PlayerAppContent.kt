/*
 * Draws whichever screen is on top of the view model's navigation stack, as a composable function
 * object. A Player entry gets only a black full-screen box. Any other entry, or an empty stack, is
 * drawn over layered brand backgrounds. Home and Activation also get optional art under a tinting
 * gradient. Each non-player screen is wrapped in the saveable state holder under its key, so its
 * remembered state survives leaving and returning, and the update dialog is composed on every
 * non-player frame.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.evvotec.player.BuildConfig

internal class PlayerAppContent(
    private val vm: AppViewModel,
    private val brand: BrandColors,
    private val holder: SaveableStateHolder,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty stack yields null, which shows the startup message instead of a screen.
        val screen = if (vm.stack.isEmpty()) null else vm.stack.last()
        if (screen is Screen.Player) {
            // Returning early skips the brand layers, insets padding and update dialog, so
            // playback fills the display on black.
            Box(Modifier.fillMaxSize().background(Color.Black)) { PlayerScreen(vm, screen) }
            return
        }
        // Backgrounds paint in modifier order, so the page brush and accent glow cover the solid
        // brand colour.
        Box(
            Modifier
                .fillMaxSize()
                .background(brand.background)
                .background(brand.pageBrush)
                .background(brand.accentGlow),
        ) {
            // 0 means no background art for this screen
            val bg = when (screen) {
                Screen.Home -> brandArt("bg_home")
                Screen.Activation -> brandArt("bg_activation")
                else -> 0
            }
            if (bg != 0) {
                Image(
                    painterResource(bg),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alpha = .6f,
                )
                // The scrim runs through 55%, 20% and 90% brand-background opacity, dimming the
                // art most at the bottom and least mid-screen.
                Box(
                    Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(
                        brand.background.copy(alpha = .55f),
                        brand.background.copy(alpha = .2f),
                        brand.background.copy(alpha = .9f),
                    ))),
                )
            }
            if (screen == null) {
                CenterMessage("Starting ${vm.account?.brand?.name ?: BuildConfig.BRAND_NAME}…", true)
            } else {
                // Stack entries sharing a key share saved state.
                holder.SaveableStateProvider(screen.key) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.displayCutout)
                            .padding(horizontal = 40.dp, vertical = 24.dp),
                    ) {
                        when (screen) {
                            Screen.Activation -> ActivationScreen(vm)
                            Screen.Home -> HomeScreen(vm)
                            Screen.Playlists -> PlaylistsScreen(vm)
                            Screen.Diagnostics -> DiagnosticsScreen(vm)
                            Screen.Settings -> SettingsScreen(vm)
                            is Screen.Browse -> BrowseScreen(vm, screen.kind)
                            is Screen.Guide -> GuideScreen(vm, screen)
                            is Screen.Details -> DetailsScreen(vm, screen)
                            is Screen.Player -> Unit
                        }
                    }
                }
            }
            // Composed after the content so it draws on top.
            UpdateDialog(vm)
        }
    }
}
