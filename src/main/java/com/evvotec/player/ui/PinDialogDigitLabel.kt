package com.evvotec.player.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Centered label of a PIN pad key; the focus state does not change its look. */
internal class PinDialogDigitLabel(private val label: String) {
    @Composable
    operator fun BoxScope.invoke(focused: Boolean) {
        // Modifier.align needs the BoxScope receiver, so this label is called only inside a Box,
        // where it is centered.
        Text(
            text = label,
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
