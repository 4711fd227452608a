package com.melnotec.masjidtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun NumStepper(value: Int, unit: String, min: Int, max: Int, step: Int = 1, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(d(12))) {
        // Steps clamp at min and max rather than wrapping.
        Btn("−") { onChange((value - step).coerceAtLeast(min)) }
        // A plus sign shows only when the range allows negatives, so signed offsets read "+5"
        // while plain counts read "5".
        Text(
            (if (value > 0 && min < 0) "+$value" else "$value") + " " + unit,
            modifier = Modifier.width(d(330)), textAlign = TextAlign.Center, maxLines = 1,
            style = sans(sp(30), C.goldLight, FontWeight.SemiBold),
        )
        Btn("+") { onChange((value + step).coerceAtMost(max)) }
    }
}

/** Steps a time of day given in minutes, wrapping around midnight. */
@Composable
private fun TimeStepper(min: Int, onChange: (Int) -> Unit) {
    // Kotlin's % keeps the dividend's sign, so 1440 is added before the second % to map negatives
    // back into the day: 2 − 5 = −3, then 1437 (23:57).
    fun ch(delta: Int) = onChange((((min + delta) % 1440) + 1440) % 1440)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(d(8))) {
        Btn("−5", true) { ch(-5) }
        Btn("−1") { ch(-1) }
        Text("${fmt12(min)} ${ampm(min)}",
            modifier = Modifier.width(d(210)), textAlign = TextAlign.Center, maxLines = 1,
            style = sans(sp(30), C.goldLight, FontWeight.SemiBold))
        Btn("+1") { ch(+1) }
        Btn("+5", true) { ch(+5) }
    }
}
