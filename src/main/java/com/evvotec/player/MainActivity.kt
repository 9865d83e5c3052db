package com.evvotec.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.evvotec.player.ui.AppViewModel
import com.evvotec.player.ui.BrandColors
import com.evvotec.player.ui.DEFAULT_BRAND
import com.evvotec.player.ui.LocalBrand
import com.evvotec.player.ui.PlayerAppContent
import com.evvotec.player.ui.parseColor

/** The one activity: the brand's colours around the view model's current screen. */
class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back pops one screen; at the root it leaves the app.
        onBackPressedDispatcher.addCallback(this) { if (vm.back() == null) finish() }
        setContent {
            val b = vm.account?.brand
            val brand = BrandColors(
                parseColor(b?.primaryColor ?: BuildConfig.COLOR_PRIMARY, DEFAULT_BRAND.primary),
                parseColor(b?.accentColor ?: BuildConfig.COLOR_ACCENT, DEFAULT_BRAND.accent),
                parseColor(b?.backgroundColor ?: BuildConfig.COLOR_BACKGROUND, DEFAULT_BRAND.background),
            )
            val holder = rememberSaveableStateHolder()
            CompositionLocalProvider(LocalBrand provides brand) { PlayerAppContent(vm, brand, holder)() }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.onResume()
    }
}
