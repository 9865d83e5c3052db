package com.evvotec.player.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** The palette a brand builds, projected from its primary / accent / background colours. */
data class BrandColors(
    val primary: Color,
    val accent: Color,
    val background: Color,
) {
    /**
     * A near-white tint, 18% of the way towards primary, shared by surface, surfaceStrong and line
     * at different alphas.
     */
    private val tint = lerp(Color.White, primary, 0.18f)
    val surface = tint.copy(alpha = 0.065f)
    val surfaceStrong = tint.copy(alpha = 0.12f)
    val line = tint.copy(alpha = 0.1f)

    /** Secondary text colour. */
    val muted = Color.White.copy(alpha = 0.64f)

    /**
     * Dimmer than muted: 0.42 alpha against 0.64.
     */
    val faint = Color.White.copy(alpha = 0.42f)
    /**
     * danger and ok are fixed and do not follow the brand colours.
     */
    val danger = Color(0xFFF2768A)
    val ok = Color(0xFF5DD3A6)

    /** The primary, deepened towards black; the focus gradient's far end. */
    val primaryDeep = lerp(primary, Color.Black, 0.28f)

    /** The background, tinted slightly toward the primary and lightened a touch. */
    val elevated = lerp(lerp(background, primary, 0.08f), Color.White, 0.04f)

    /** Gradient from a lightened primary into its deepened self. */
    val focusBrush = Brush.linearGradient(listOf(lerp(primary, Color.White, 0.08f), primaryDeep))

    /** The page's two washes — a primary bloom from the top-left, a faint accent bloom centred far to the right. */
    val pageBrush = Brush.radialGradient(
        listOf(primary.copy(alpha = 0.24f), Color.Transparent), center = Offset.Zero, radius = 1500f,
    )
    /**
     * Centre and radius are fixed pixel values and do not scale with the canvas size.
     */
    val accentGlow = Brush.radialGradient(
        listOf(accent.copy(alpha = 0.07f), Color.Transparent), center = Offset(2400f, 1500f), radius = 1300f,
    )
}
