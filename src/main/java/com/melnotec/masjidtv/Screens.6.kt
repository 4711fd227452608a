package com.melnotec.masjidtv

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

// Iqamah countdown panel, shown once the azan has been called.
@Composable
private fun IqamahPanel(state: TvState) {
    // Pulses between 0.35 and 0.9, taking 1.8 s each way and reversing, so it fades back smoothly
    // instead of jumping.
    val glow = rememberInfiniteTransition("glow").animateFloat(
        0.35f, 0.9f,
        infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Reverse),
        label = "g")
    Column(Modifier.fillMaxSize().goldCard().padding(d(18)),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("AZAN HAS BEEN CALLED", style = sans(sp(28), C.gold, FontWeight.Bold)
            .copy(letterSpacing = sp(6)))
        Text("${state.nextAzanLabel}  ${state.nextAzanArabic}", style = serif(sp(56), C.cream))
        Spacer(Modifier.height(d(10)))

        // Drawn canvas behind the countdown
        Box(Modifier.size(d(430)), contentAlignment = Alignment.Center) {
            // Fraction of the iqamah window still remaining, e.g. 300 s left of a 600 s window
            // gives 0.5. The window is raised to at least 1 so a zero window cannot divide by
            // zero, and the result is clamped so negative or over-long counts stay within 0..1.
            val frac = (state.secondsToIqamah.toFloat() /
                    state.iqamahWindowSec.coerceAtLeast(1)).coerceIn(0f, 1f)
            // The canvas comes first in the Box so the countdown text draws on top of it.
            Canvas(Modifier.fillMaxSize()) { drawGlow(frac, glow, this) }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("IQAMAH IN", style = sans(sp(30), C.gold, FontWeight.Bold)
                    .copy(letterSpacing = sp(5)))
                // One line only, so the large countdown cannot wrap inside the fixed 430 box.
                Text(hms(state.secondsToIqamah), style = sans(sp(118), C.cream, FontWeight.Light),
                    maxLines = 1)
                Text("${fmt12(state.nextIqamahMin)} ${ampm(state.nextIqamahMin)}",
                    style = sans(sp(38), C.goldLight, FontWeight.SemiBold))
            }
        }
        Spacer(Modifier.height(d(10)))
        Text("Please make wudhu and take your place in the rows",
            style = sans(sp(28), C.muted), textAlign = TextAlign.Center)
    }
}
