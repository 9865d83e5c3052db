/*
 * Shared Compose pieces for a remote-driven TV screen: a brand palette handed down through a
 * composition local, a drawable lookup by name, a hex color parser with a fallback, and a
 * focus-aware wrapper that the other components build on. Focusable keeps its own focus state,
 * animates a scale from it, layers glow, fill and border, and maps the menu key and long-press to
 * a second action. ActionButton wraps Focusable, and CenterMessage and ErrorView place
 * ActionButtons with autoFocus so a remote lands on an action when the panel appears. Every color
 * is read from LocalBrand, so a BrandColors provided higher in the tree restyles all of these at
 * once.
 */
package com.evvotec.player.ui

import android.graphics.Color as AndroidColor
import android.view.KeyEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotec.player.data.AppError

/**
 * Palette used when no BrandColors is provided; surface, focusBrush, muted and the other fields
 * read below are members of BrandColors itself.
 */
val DEFAULT_BRAND = BrandColors(Color(0xFF6B5CE7), Color(0xFFE8B86B), Color(0xFF0B0C14))

/**
 * A static local is not read-tracked, so providing a different palette recomposes the whole
 * subtree under the provider; with no provider, reads return DEFAULT_BRAND.
 */
val LocalBrand = staticCompositionLocalOf { DEFAULT_BRAND }

/** Looks up a drawable resource id by name. */
@Composable
fun brandArt(name: String): Int {
    // getIdentifier returns 0 when no drawable has that name, so callers must check for 0 before
    // painting; remember(name) keeps the lookup from running again on every recomposition.
    val context = LocalContext.current
    return remember(name) {
        context.resources.getIdentifier(name, "drawable", context.packageName)
    }
}

/**
 * AndroidColor.parseColor throws on formats it does not accept, such as "#12", and runCatching
 * turns that into the fallback, while "#FF0000" parses normally.
 */
fun parseColor(hex: String, fallback: Color): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

/**
 * Android-TV style focus: scale + accent outline glow.
 */
@Composable
fun Focusable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    autoFocus: Boolean = false,
    shape: Shape = RoundedCornerShape(12.dp),
    onSecondary: (() -> Unit)? = null,
    scaleOnFocus: Boolean = true,
    transparent: Boolean = false,
    glow: Boolean = true,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Read once per composition; every color choice in the modifier chain below comes from this
    // palette.
    val colors = LocalBrand.current
    // Set only by onFocusChanged and handed to content, so children can restyle themselves on
    // focus.
    var focused by remember { mutableStateOf(false) }
    // Remembered so the same requester stays attached across recompositions.
    val requester = remember { FocusRequester() }
    // Animates between 1 and 1.04 over 140 ms; with scaleOnFocus false the target stays 1 even
    // when focused.
    val scale by animateFloatAsState(
        targetValue = if (focused && scaleOnFocus) 1.04f else 1f,
        animationSpec = tween(140),
        label = "focusScale",
    )
    // LaunchedEffect(Unit) runs once when it enters composition, so focus is requested one time
    // rather than on every recomposition.
    if (autoFocus) {
        LaunchedEffect(Unit) {
            // Wait for the first frame before requesting focus.
            withFrameNanos {}
            // requestFocus can throw when the requester is not yet attached to a focusable node;
            // runCatching drops that so the item simply starts unfocused.
            runCatching { requester.requestFocus() }
        }
    }
    // Order matters: graphicsLayer scales everything after it, the shadow sits before clip so the
    // glow is drawn outside the shape, and clip comes before the fill so the background follows
    // the rounded corners.
    Box(
        modifier = modifier
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(
                when {
                    // Glow appears only while focused and glow is true, tinted with the primary
                    // color.
                    focused && glow -> Modifier.shadow(14.dp, shape, ambientColor = colors.primary, spotColor = colors.primary)
                    else -> Modifier
                },
            )
            .clip(shape)
            .then(
                when {
                    // Focus takes priority over selection, and transparent only removes the fill
                    // when the item is neither focused nor selected.
                    focused -> Modifier.background(colors.focusBrush)
                    selected -> Modifier.background(colors.surfaceStrong)
                    transparent -> Modifier
                    else -> Modifier.background(colors.surface)
                },
            )
            .then(
                when {
                    // Focused items get a bright 2 dp outline; selected ones a thinner primary
                    // outline.
                    focused -> Modifier.border(2.dp, Color.White.copy(alpha = 0.85f), shape)
                    selected -> Modifier.border(1.dp, colors.primary.copy(alpha = 0.9f), shape)
                    else -> Modifier
                },
            )
            .onKeyEvent { event ->
                // The remote's menu key runs the secondary action.
                if (onSecondary != null &&
                    event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_MENU
                ) {
                    // Both the down and up events of the menu key are consumed, but the action
                    // fires on up only, so one press runs it once.
                    if (event.nativeKeyEvent.action == KeyEvent.ACTION_UP) onSecondary()
                    true
                } else {
                    // Returning false lets other keys, such as the center button, reach
                    // combinedClickable.
                    false
                }
            }
            // Long-press runs the secondary action too.
            .combinedClickable(onClick = onClick, onLongClick = onSecondary)
    ) {
        // Content gets the same focused flag that drives the styling above.
        content(focused)
    }
}

@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    icon: ImageVector? = null,
    primary: Boolean = false,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // Built on Focusable with its defaults, so the button gets the scale, glow and menu-key
    // handling without adding its own.
    val colors = LocalBrand.current
    Focusable(
        // A disabled button keeps its place and focus but takes no click.
        onClick = { if (enabled) onClick() },
        modifier = modifier,
        autoFocus = autoFocus,
        shape = RoundedCornerShape(if (compact) 10.dp else 12.dp),
    ) { focused ->
        Row(
            modifier = Modifier
                .then(
                    if (primary && !focused) {
                        // The primary tint sits inside the Focusable fill; dropping it while
                        // focused lets the focus brush show through unchanged.
                        Modifier.background(colors.primary.copy(alpha = 0.38f))
                    } else {
                        Modifier
                    },
                )
                .padding(
                    horizontal = if (compact) 14.dp else 20.dp,
                    vertical = if (compact) 9.dp else 12.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 16.dp else 20.dp),
                    tint = Color.White,
                )
                // The 8 dp gap is added only when an icon precedes the label.
                Spacer(Modifier.width(8.dp))
            }
            // A disabled label switches to the faint color, the only visible sign that clicks are
            // ignored.
            Text(
                text,
                color = if (enabled) Color.White else colors.faint,
                fontSize = if (compact) 14.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Small rounded chip. */
@Composable
fun Chip(
    text: String,
    background: Color = LocalBrand.current.surfaceStrong,
    contentColor: Color = Color.White,
    modifier: Modifier = Modifier,
) {
    // The modifier order clip, background, padding puts the padding inside the colored pill.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = contentColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // Muted, letter-spaced label used as a heading above groups.
    Text(
        text,
        modifier = modifier,
        color = LocalBrand.current.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.2.sp,
    )
}

/** Loading / empty / single-line message, centered. */
@Composable
fun CenterMessage(
    text: String,
    loading: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Fills the available space so the message sits in the middle of whatever holds it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The spinner is drawn above the text only while loading.
            if (loading) {
                CircularProgressIndicator(color = LocalBrand.current.primary)
                Spacer(Modifier.height(18.dp))
            }
            Text(
                text,
                modifier = Modifier.widthIn(max = 520.dp),
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
            // The button needs both a label and a callback; it takes autoFocus so a remote can
            // press it right away.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(20.dp))
                ActionButton(actionLabel, onAction, autoFocus = true)
            }
        }
    }
}

/**
 * Error panel: title, hint, error code and optional actions.
 */
@Composable
fun ErrorView(
    error: AppError,
    modifier: Modifier = Modifier,
    primaryLabel: String? = null,
    onPrimary: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    footnote: String? = null,
) {
    val colors = LocalBrand.current
    // The panel is capped at 620 dp wide and centered on a dark translucent card.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black.copy(alpha = 0.72f))
                .border(1.dp, colors.line, RoundedCornerShape(18.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The error code is shown first as a chip in the danger color.
            Chip(
                text = error.code,
                background = colors.danger.copy(alpha = 0.25f),
                contentColor = colors.danger,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                error.title,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                error.hint,
                color = colors.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            // The button row appears when at least one label and callback pair is complete; if
            // only the secondary pair is given, the row holds one button that does not autofocus.
            if ((primaryLabel != null && onPrimary != null) ||
                (secondaryLabel != null && onSecondary != null)
            ) {
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (primaryLabel != null && onPrimary != null) {
                        // Only the primary button takes autoFocus, so focus starts on it when both
                        // are shown.
                        ActionButton(primaryLabel, onClick = onPrimary, autoFocus = true, primary = true)
                    }
                    if (secondaryLabel != null && onSecondary != null) {
                        ActionButton(secondaryLabel, onClick = onSecondary)
                    }
                }
            }
            // The footnote is optional and comes before the closing line.
            if (footnote != null) {
                Spacer(Modifier.height(14.dp))
                Text(footnote, color = colors.faint, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(6.dp))
            // This closing line is always shown and repeats the error code.
            Text(
                "Give the code ${error.code} to support if the problem continues.",
                color = colors.faint,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
