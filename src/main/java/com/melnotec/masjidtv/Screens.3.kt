package com.melnotec.masjidtv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import java.time.format.DateTimeFormatter
import java.util.Locale

// The Header composable: the top banner that shows the mosque emblem, its name, city and
// country, the Gregorian date and the optional Hijri date.
@Composable
fun Header(state: TvState, config: MasjidConfig, showHijri: Boolean = true) {
    Row(Modifier.fillMaxWidth().height(120.d), verticalAlignment = Alignment.CenterVertically) {
        // Emblem
        Canvas(Modifier.size(92.d)) {
            drawCircle(
                Brush.linearGradient(listOf(C.gold.copy(alpha = .35f), C.gold.copy(alpha = .05f))),
                radius = size.minDimension / 2
            )
            drawCircle(C.gold, radius = size.minDimension / 2, style = Stroke(3f))
            crescent(this, Offset(size.width * .45f, size.height * .52f), size.minDimension * .28f, C.gold)
        }
        Spacer(Modifier.width(26.d))
        // Weight 1 gives the name all remaining width, leaving the date column its natural width.
        Column(Modifier.weight(1f)) {
            // One line with an ellipsis keeps a long name from wrapping past the banner height.
            Text(
                config.name.ifBlank { "Masjid" }, style = serif(64.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                (if (config.city.isNotBlank()) config.city.uppercase(Locale.ENGLISH) + "  •  " else "") +
                        Places.countryName(config.country).uppercase(Locale.ENGLISH),
                style = sans(26.sp, C.muted, FontWeight.Medium).copy(letterSpacing = 4.sp)
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The English locale fixes day and month names whatever the device locale.
            Text(
                state.now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)),
                style = sans(36.sp, C.cream, FontWeight.Medium)
            )
            if (showHijri) Text(
                hijri(state.now.toLocalDate(), config.hijriAdjust), style = serif(32.sp, C.gold, FontWeight.SemiBold)
            )
        }
    }
    // Gold rule
    Row(Modifier.fillMaxWidth().height(14.d), verticalAlignment = Alignment.CenterVertically) {
        // The right-hand box mirrors this fade, so the rule brightens toward the diamond; equal
        // weights keep the diamond centred.
        Box(
            Modifier
                .weight(1f)
                .height(2.d)
                .background(Brush.horizontalGradient(listOf(Color.Transparent, C.gold)))
        )
        Canvas(Modifier.size(110.d, 14.d)) {
            // small diamond flanked by dots
            val sx = center.x
            val p = Path().apply {
                // A half-height of 0.46 keeps the diamond's tips inside the strip: at 14 high it
                // spans about 12.9.
                val r = size.height * .46f; val co = center.y
                moveTo(sx, co - r); lineTo(sx + r, co); lineTo(sx, co + r); lineTo(sx - r, co); close()
            }
            drawPath(p, C.gold)
            // Outer dots sit 30% of the width from the centre, 33 units on a 110-wide canvas; the
            // fainter inner dots sit at 18%.
            listOf(-.3f, .3f).forEach { dx -> drawCircle(C.gold, size.height * .12f, Offset(sx + size.width * dx, center.y)) }
            listOf(-.18f, .18f).forEach { dx -> drawCircle(C.gold.copy(.6f), size.height * .08f, Offset(sx + size.width * dx, center.y)) }
        }
        Box(
            Modifier
                .weight(1f)
                .height(2.d)
                .background(Brush.horizontalGradient(listOf(C.gold, Color.Transparent)))
        )
    }
}
