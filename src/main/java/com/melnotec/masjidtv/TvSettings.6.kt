package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Rounded, focusable button; highlighted with a thicker white border while focused.
@Composable
private fun Pill(text: String, primary: Boolean = false, small: Boolean = false, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // 50 percent corners make fully rounded ends at any size.
    val shape = RoundedCornerShape(50)
    // Modifier order matters: clip precedes background so the fill is rounded, and onFocusChanged
    // sits before clickable so it observes the focus target clickable adds.
    Box(
        Modifier
            .clip(shape)
            .background(
                when {
                    primary && focused -> C.goldLight
                    primary -> C.gold
                    // Alpha 0x66 (about 40%) versus 0x33 (about 20%) brightens unfocused
                    // non-primary pills on focus.
                    focused -> Color(0x66FFFFFF)
                    else -> Color(0x33FFFFFF)
                }
            )
            .border(
                if (focused) d(4) else d(1),
                if (focused) Color.White else C.gold.copy(alpha = 0.5f),
                shape
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(
                horizontal = d(if (small) 22 else 36),
                vertical = d(if (small) 10 else 14)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Dark green text on gold fill, cream on translucent white; kept to one line.
        Text(text, maxLines = 1, style = sans(sp(if (small) 26 else 28), if (primary) C.green1 else C.cream, FontWeight.Bold))
    }
}
