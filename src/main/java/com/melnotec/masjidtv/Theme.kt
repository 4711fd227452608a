package com.melnotec.masjidtv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** Global UI scale (virtual px). Set at the root via [Scaled]. */
val LocalU = compositionLocalOf { 1f }

/** Scale a virtual-px value by the current global [LocalU]. */
@Composable fun d(v: Int): Dp = (v * LocalU.current).dp
@Composable fun d(v: Float): Dp = (v * LocalU.current).dp
val Int.d: Dp @Composable get() = d(this)
/**
 * Dp.toSp divides by fontScale, so text follows the layout scale and not the system font size.
 */
@Composable fun sp(v: Int): TextUnit = with(LocalDensity.current) { (v * LocalU.current).dp.toSp() }
@Composable fun sp(v: Float): TextUnit = with(LocalDensity.current) { (v * LocalU.current).dp.toSp() }
val Int.sp: TextUnit @Composable get() = sp(this)

/** Each screen authors everything in virtual px (as on a 1920x1080 screen) and
 *  this scales the whole layout by min(w/1920, h/1080) — aspect-preserving, so
 *  nothing is cropped. */
@Composable
fun Scaled(content: @Composable (Float) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Width and height are in dp, so one virtual px becomes u dp. For example, 1280x720 gives
        // min(0.667, 0.667) = 0.667, while 2560x1080 gives min(1.333, 1) = 1 and leaves spare
        // width.
        val u = minOf(maxWidth.value / 1920f, maxHeight.value / 1080f)
        CompositionLocalProvider(LocalU provides u) { content(u) }
    }
}

val goldBrush = Brush.linearGradient(listOf(C.goldLight, C.gold, C.goldDark))

/** Serif display text (logo, big numerals). */
fun serif(size: TextUnit, color: Color = C.gold, weight: FontWeight = FontWeight.Bold) =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = FontFamily.Serif)

/** Sans body text. */
fun sans(size: TextUnit, color: Color = C.cream, weight: FontWeight = FontWeight.Normal) =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = FontFamily.SansSerif,
        // Force tabular (equal-width) figures so a ticking clock keeps a fixed
        // width and never jitters/wobbles while seconds count up.
        fontFeatureSettings = "tnum")

/** The Islamic backdrop: gradient + glow + geometric lattice + vignette. */
@Composable
fun IslamicBackground(modifier: Modifier = Modifier.fillMaxSize(), glow: Float = 1f) {
    Canvas(modifier) {
        // base gradient
        drawRect(Brush.verticalGradient(listOf(C.green1, C.green2, C.green0)))
        // upper glow
        drawRect(
            Brush.radialGradient(
                listOf(C.green4.copy(alpha = 0.55f * glow), Color.Transparent),
                center = Offset(size.width * 0.5f, size.height * 0.35f),
                radius = size.width * 0.7f
            )
        )
        // geometric lattice (8-star grid)
        lattice(size.height / 1080f * 150f, C.gold.copy(alpha = 0.075f))
        // vignette
        drawRect(
            Brush.radialGradient(
                listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
                center = Offset(size.width / 2, size.height / 2),
                radius = size.width * 0.75f
            )
        )
    }
}

private fun DrawScope.lattice(tile: Float, color: Color) {
    // A 150 tile gives a 1.67 px stroke, and the stroke is never thinner than 1 px.
    val stroke = Stroke(width = (tile / 90f).coerceAtLeast(1f))
    // Stars are centred on tile corners, so the two extra rows and columns cover the far edges.
    // For example, 1920/150 gives 12 + 2 = 14 columns, centred from 0 to 1950.
    val cols = (size.width / tile).toInt() + 2
    val rows = (size.height / tile).toInt() + 2
    // One Path is reused and reset for each tile.
    val path = Path()
    for (r in 0 until rows) for (c in 0 until cols) {
        val cx = c * tile; val cy = r * tile
        // two overlapping squares rotated 45° → 8-pointed star
        path.reset()
        for (k in 0..1) {
            // The second square is turned 45° from the first, and the first is tilted 22.5°.
            val ang = Math.PI / 8 + k * Math.PI / 4
            for (i in 0..3) {
                val a = ang + i * Math.PI / 2
                // At 0.42 the star spans 0.84 of a tile, so neighbouring stars do not touch.
                val rad = tile * 0.42f
                val x = cx + (rad * kotlin.math.cos(a)).toFloat()
                val y = cy + (rad * kotlin.math.sin(a)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
        }
        drawPath(path, color, style = stroke)
        // tiny rosette
        drawCircle(color, tile * 0.05f, Offset(cx + tile / 2, cy + tile / 2), style = stroke)
    }
}

fun DrawScope.crescent(center: Offset, radius: Float, color: Color) {
    // crescent = large circle minus offset circle
    val path = Path().apply {
        addOval(androidx.compose.ui.geometry.Rect(center, radius))
    }
    val cutout = Path().apply {
        addOval(
            androidx.compose.ui.geometry.Rect(
                Offset(center.x + radius * 0.38f, center.y - radius * 0.10f), radius * 0.86f
            )
        )
    }
    // The smaller cutout, shifted right and up, leaves a crescent opening to the right.
    val combined = Path.combine(PathOperation.Difference, path, cutout)
    drawPath(combined, color)
    // 5-point star
    val starCenter = Offset(center.x + radius * 0.62f, center.y - radius * 0.12f)
    val sr = radius * 0.3f
    val star = Path()
    for (i in 0..9) {
        val a = -Math.PI / 2 + i * Math.PI / 5
        // Ten vertices 36° apart alternate outer and inner radius, and the first points straight
        // up.
        val rr = if (i % 2 == 0) sr else sr * 0.42f
        val x = starCenter.x + (rr * kotlin.math.cos(a)).toFloat()
        val y = starCenter.y + (rr * kotlin.math.sin(a)).toFloat()
        if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
    }
    star.close()
    drawPath(star, color)
}
