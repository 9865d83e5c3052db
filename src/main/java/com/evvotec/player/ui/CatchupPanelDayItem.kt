package com.evvotec.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Day label in the catch-up list; the first day gets no top spacing.
fun catchupPanelDayItem(day: String, brand: BrandColors, dayIndex: Int): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = day,
        modifier = Modifier.padding(top = (if (dayIndex == 0) 0 else 10).dp, bottom = 4.dp),
        color = brand.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
