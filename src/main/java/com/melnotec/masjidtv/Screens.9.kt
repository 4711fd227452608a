package com.melnotec.masjidtv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Nightlight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Minutes since midnight as a 12-hour "h:mm" string.
fun fmt12(min: Int): String {
    // The hour maps 0 to 12 and 13 to 1, so 780 gives "1:00" and 0 gives "12:00"; minutes are
    // zero-padded to two digits.
    val h = min / 60; val m = min % 60
    return "${((h + 11) % 12) + 1}:${if (m < 10) "0$m" else "$m"}"
}
/**
 * Noon (720) counts as PM, and midnight (0) as AM.
 */
fun ampm(min: Int): String = if (min / 60 >= 12) "PM" else "AM"
/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
 * Locale.ENGLISH keeps day and month names in English whatever the device locale is.
 */
private val Long.todayStr: String get() = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.ENGLISH).format(Date(this))
private val caps = listOf("Fajr" to "FAJR", "Dhuhr" to "DHUHR", "Asr" to "ASR", "Maghrib" to "MAGHRIB", "Isha" to "ISHA")

private fun focusableModifier(bg: Color) =
    Modifier.focusable().graphicsLayer { scaleX = 1f; scaleY = 1f }

@Composable
private fun RamadanBar(modifier: Modifier, start: String, suhoor: String, iftar: String) {
    val darkGreen = Color(0xFF0C2010)
    var visible by remember { mutableStateOf(true) }
    // Runs once while the bar is shown and is cancelled when it leaves composition. It flips
    // visibility every 10 minutes.
    LaunchedEffect(Unit) {
        while (true) { delay(600_000L); visible = !visible }
    }
    val flashAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(800),
        label = "RamadanFlash"
    )
    // Fading through alpha keeps the bar's space in the layout, so nearby rows do not jump when it
    // hides.
    Box(
        modifier = modifier
            .neonGlass(darkGreen, C.green, pad = d(4), radius = d(0))
            .padding(horizontal = d(3))
            .graphicsLayer { alpha = flashAlpha },
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(d(7))) {
            Icon(Icons.Rounded.Nightlight, null, tint = C.green, modifier = Modifier.size(d(11)))
            Icon(Icons.Rounded.DarkMode, null, tint = C.gold, modifier = Modifier.size(d(11)))
            Text("Suhoor $suhoor  ∥  Iftar $iftar  ∥  Tarawih $start", style = sans(sp(19), C.gold, FontWeight.Black))
            Icon(Icons.Rounded.DarkMode, null, tint = C.gold, modifier = Modifier.size(d(11)))
            Icon(Icons.Rounded.Nightlight, null, tint = C.green, modifier = Modifier.size(d(11)))
        }
    }
}

@Composable
private fun TimeCell(min: Int, modifier: Modifier, hl: Boolean) {
    Row(modifier, verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center) {
        Text(fmt12(min), style = sans(sp(54), if (hl) C.goldLight else C.cream, FontWeight.SemiBold))
        Spacer(Modifier.width(d(6)))
        // Bottom padding raises AM/PM off the shared bottom edge, next to the larger time digits.
        Text(ampm(min), style = sans(sp(24), C.gold, FontWeight.Bold), modifier = Modifier.padding(bottom = d(9)))
    }
}
