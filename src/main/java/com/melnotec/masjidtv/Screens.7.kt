package com.melnotec.masjidtv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun IqamahPanel(state: TvState, modifier: Modifier = Modifier) {
    // Both values are in the same unit, so ratio is a share of countdownTarget. For example,
    // secOfDay 3000 and countdownTarget 4000 give ratio 0.75 and fraction 0.25. The clamp keeps
    // the arc between empty and full once the target is passed.
    val ratio = state.secOfDay.toFloat() / state.countdownTarget
    val fraction = (1f - ratio).coerceIn(0f, 1f)
    // animate the sweep so it glides instead of ticking
    val anim = remember(state.countdownTarget) { Animatable(fraction) }
    // This restarts on every tick. Each 900 ms glide ends before the next one-second tick and
    // begins from the current animated value, so the motion stays continuous.
    LaunchedEffect(state.secOfDay, state.countdownTarget) {
        anim.animateTo(fraction, tween(900, easing = LinearEasing))
    }
    // Reading anim.value here recomposes the panel on every animation frame.
    val progress = anim.value
    // pulsing strength of the radial glow, read while drawing
    val glow by rememberInfiniteTransition().animateFloat(
        initialValue = 0.10f,
        targetValue = 0.42f,
        animationSpec = infiniteRepeatable(tween(3000), RepeatMode.Reverse),
    )

    Box(
        modifier.clipCard().background(panelFill).border(2.dp, goldBrush, RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The Canvas comes first in the Box, so the centred text is drawn on top of the ring.
        Canvas(Modifier.size(300.dp)) {
            // The stroke is centred on the arc path. Insetting by a full stroke plus 8 px keeps
            // the round caps inside the canvas. For example, 900 px gives a stroke of 40.5, an
            // inset of 48.5 and an arc size of 803.
            val stroke = size.minDimension * 0.045f
            val inset = 8f + stroke
            val tl = Offset(inset, inset)
            val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
            // radial glow pulse
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(C.gold.copy(alpha = glow * 0.22f), Color.Transparent),
                ),
                radius = size.minDimension / 2f,
            )
            // track
            drawArc(
                color = Color(0x33FFFFFF), startAngle = 0f, sweepAngle = 360f,
                useCenter = false, topLeft = tl, size = arcSize, style = Stroke(stroke),
            )
            // conic gold sweep
            drawArc(
                brush = Brush.sweepGradient(listOf(C.goldDark, C.goldLight, C.gold, C.goldDark)),
                startAngle = -90f, sweepAngle = progress * 360f,
                useCenter = false, topLeft = tl, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "IQAMAH IN",
                style = sans(sp(17), C.gold, FontWeight.SemiBold).copy(letterSpacing = sp(5)),
            )
            Text(
                formatCountdown(state.secOfDay, state.countdownTarget).withAmPm(),
                style = serif(sp(74), Color(0xFF49D18B), FontWeight.ExtraBold).copy(letterSpacing = sp(1)),
            )
            Text(prayerLabel(state.nextIndex), style = sans(sp(19), C.creamSoft, FontWeight.SemiBold))
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.16f))
                    .border(1.dp, C.gold, CircleShape)
                    .padding(horizontal = (18 * S).dp, vertical = (7 * S).dp),
            ) {
                Text(
                    "\u2605 ${prayerLabel(state.nextIndex).uppercase()}",
                    style = sans(sp(17), C.gold, FontWeight.ExtraBold).copy(letterSpacing = sp(3.5f)),
                )
            }
        }
    }
}

// ----------------------------------------------------------------------------
// Times table
// ----------------------------------------------------------------------------

@Composable
private fun TimesTable(state: TvState) {
    Column(
        Modifier
            .fillMaxSize()
            .clipCard()
            .padding(horizontal = d(30), vertical = d(18))
    ) {
        // header
        Row(Modifier.fillMaxWidth().height(d(54)), verticalAlignment = Alignment.CenterVertically) {
            val hdr = sans(sp(26), C.gold, FontWeight.Bold).copy(letterSpacing = sp(5))
            Text("PRAYER", style = hdr, modifier = Modifier.weight(1.5f))
            Text("AZAN", style = hdr, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            Text("IQAMAH", style = hdr, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
        }
        Box(Modifier.fillMaxWidth().height(d(2)).background(goldBrush))
        Spacer(Modifier.height(d(10)))

        // With weight 1f, the list takes the height left under the header, and each row gets an
        // equal share of it.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(d(8))) {
            // This covers six rows, so today.azan needs at least six entries.
            for (i in 0..5) {
                // azan holds minutes, so it is multiplied by 60 to compare with secOfDay. For
                // example, 330 becomes 19800. Rows are dimmed only in NORMAL, and the highlighted
                // row is never dimmed.
                val passed = state.phase == Phase.NORMAL && state.today.azan[i] * 60 <= state.secOfDay &&
                    state.highlightRow != i
                // Phase tells the two highlight flags apart, so a row never gets both at once.
                TimeRow(
                    state.today,
                    i,
                    state.highlightRow == i && state.phase == Phase.IQAMAH,
                    state.highlightRow == i && state.phase == Phase.NORMAL,
                    passed,
                    Modifier.weight(1f),
                )
            }
        }
    }
}
