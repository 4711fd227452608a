/*
 * Draws an animated prayer-hall backdrop on a Compose Canvas: a gradient sky, light shafts,
 * glowing keel arches with chandeliers, a lined floor, and three staggered rows of stick-figure
 * worshippers. Each figure's pose comes from poseAt, which loops a fixed timeline of held poses
 * joined by smoothstep blends. PrayerScene offsets that time per row and per figure, so the rows
 * move as a ripple rather than in lockstep. Nothing is stored between draws; the caller passes
 * timeSec on each recomposition.
 */
package com.melnotec.masjidtv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Index 0 is x and index 1 is y, as lerpLimb and worshipperPoint read them.
 */
private fun p(x: Float, y: Float) = floatArrayOf(x, y)

// Joint positions as (dx, dy) from the figure's origin, in units of body height (dy points up).
private val QIYAM = Pose(
    p(0.02f, 0.93f), p(0.02f, 0.80f), p(0.00f, 0.50f),
    p(0.01f, 0.26f), p(0.00f, 0.04f), p(0.07f, 0.64f),
    p(0.13f, 0.71f)
)

private val RUKU = Pose(
    p(0.50f, 0.58f), p(0.34f, 0.56f), p(0.00f, 0.50f),
    p(0.01f, 0.26f), p(0.00f, 0.04f), p(0.20f, 0.40f),
    p(0.05f, 0.30f)
)

private val SUJUD = Pose(
    p(0.46f, 0.09f), p(0.25f, 0.20f), p(-0.05f, 0.30f),
    p(0.04f, 0.05f), p(-0.20f, 0.05f), p(0.33f, 0.11f),
    p(0.50f, 0.03f)
)

private val JULUS = Pose(
    p(-0.17f, 0.60f), p(-0.19f, 0.47f), p(-0.20f, 0.17f),
    p(0.03f, 0.06f), p(-0.20f, 0.05f), p(-0.10f, 0.31f),
    p(0.02f, 0.21f)
)

// one prayer cycle: stand -> ruku -> stand -> sujud -> julus -> sujud -> stand...
private val TIMELINE: List<Pair<Pose, Float>> = listOf(
    QIYAM to 2.40f, RUKU to 1.80f, QIYAM to 1.00f,
    SUJUD to 1.80f, JULUS to 1.20f, SUJUD to 1.80f
)
/**
 * Seconds spent blending after each hold, so one loop lasts 10.0 s of holds plus 6 × 0.7 = 14.2 s.
 */
private const val BLEND = 0.7f

/**
 * Smoothstep 3x² − 2x³ has zero slope at both ends, so motion eases in and out; for example t =
 * 0.25 gives 0.15625.
 */
private fun smooth(t: Float): Float { val x = t.coerceIn(0f, 1f); return x * x * (3f - 2f * x) }

private fun poseAt(time: Float): Pose {
    val period = TIMELINE.sumOf { (it.second + BLEND).toDouble() }.toFloat()
    // Kotlin % keeps the dividend's sign, so the second modulo is needed for negative times from
    // the per-figure lags; for example time −1 gives 13.2.
    var t = ((time % period) + period) % period
    for (i in TIMELINE.indices) {
        val (pose, hold) = TIMELINE[i]
        // Example: t = 3.0 passes the 2.4 s stand, leaving 0.6 < BLEND, so it blends stand to ruku
        // with e = smooth(0.857).
        if (t < hold) return pose
        t -= hold
        if (t < BLEND) {
            // The wrap sends the last sujud back to the first stand, closing the loop.
            val next = TIMELINE[(i + 1) % TIMELINE.size].first
            val e = smooth(t / BLEND)
            // Each of the seven joints is interpolated separately by index from the two all()
            // arrays and passed to Pose in that order.
            val a = pose.all(); val b = next.all()
            return Pose(
                lerpLimb(a, b, e, 0), lerpLimb(a, b, e, 1),
                lerpLimb(a, b, e, 2), lerpLimb(a, b, e, 3),
                lerpLimb(a, b, e, 4), lerpLimb(a, b, e, 5),
                lerpLimb(a, b, e, 6)
            )
        }
        t -= BLEND
    }
    // Reached only if float rounding leaves t at the very end of the period.
    return QIYAM
}

private fun lerpLimb(a: Array<FloatArray>, b: Array<FloatArray>, t: Float, i: Int) =
    floatArrayOf(a[i][0] + (b[i][0] - a[i][0]) * t, a[i][1] + (b[i][1] - a[i][1]) * t)

/**
 * Scales by body height and flips y, because canvas y grows downward; for example (0.1, 0.5) with
 * h = 200 and origin (50, 300) maps to (70, 200).
 */
private fun DrawScope.worshipperPoint(ox: Float, h: Float, oy: Float, p: FloatArray) =
    Offset(ox + p[0] * h, oy - p[1] * h)

private fun DrawScope.drawLimb(
    color: Color, h: Float, ox: Float, oy: Float, from: FloatArray, to: FloatArray, width: Float
) = drawLine(
    color, worshipperPoint(ox, h, oy, from), worshipperPoint(ox, h, oy, to),
    strokeWidth = h * width, cap = StrokeCap.Round
)

/**
 * Legs, torso and arms are drawn before the head, so the head circles sit on top; each stroke
 * width is a fraction of h, so thickness scales with the row.
 */
private fun DrawScope.drawWorshipper(pose: Pose, ox: Float, oy: Float, h: Float, color: Color) {
    drawLimb(color, h, ox, oy, pose.ankle, pose.knee, 0.090f)
    drawLimb(color, h, ox, oy, pose.knee, pose.hip, 0.125f)
    drawLimb(color, h, ox, oy, pose.hip, pose.shoulder, 0.165f)
    drawLimb(color, h, ox, oy, pose.shoulder, pose.elbow, 0.060f)
    drawLimb(color, h, ox, oy, pose.elbow, pose.hand, 0.050f)
    val head = worshipperPoint(ox, h, oy, pose.head)
    drawCircle(color, h * 0.070f, head)
    drawCircle(color, h * 0.076f, Offset(head.x, head.y - h * 0.010f)) // cap
}

@Composable
fun PrayerScene(timeSec: Float, modifier: Modifier = Modifier.fillMaxSize()) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height

        // sky
        drawRect(
            Brush.verticalGradient(
                listOf(
                    C.green0, Color(0xFF0A4A37),
                    Color(0xFF1C6B4E), Color(0xFFC9A24A)
                ),
                startY = 0f, endY = h
            )
        )

        // shafts of light widening from the top down, fading towards the floor
        for (i in -3..3) {
            // Seven shafts 0.14w apart, each 0.02w wide at the top and 0.2w at the bottom; the i ×
            // 0.015w shift splays outer shafts outward.
            val cx = w / 2f + i * w * 0.14f
            val shaft = Path().apply {
                moveTo(cx - w * 0.010f, 0f); lineTo(cx + w * 0.010f, 0f)
                lineTo(cx + w * 0.1f + i * w * 0.015f, h)
                lineTo(cx - w * 0.1f + i * w * 0.015f, h)
                close()
            }
            drawPath(
                shaft,
                Brush.verticalGradient(listOf(Color(0x33F7E7B0), Color(0x00F7E7B0)), startY = 0f, endY = h)
            )
        }

        // back arches of the prayer hall, drawn in light
        drawGlowArches(w, h)

        // floor
        val floorTop = h * 0.76f
        // The floor covers the bottom 24% and is drawn over the sky, shafts and arch bases.
        drawRect(
            Brush.verticalGradient(
                listOf(Color(0xFF0B3A2C), Color(0xFF031C15)),
                startY = floorTop, endY = h
            ),
            topLeft = Offset(0f, floorTop),
            size = Size(w, h - floorTop)
        )
        for (row in 1..3) {
            // Three lines at quarter steps; with h = 1000 the floor starts at 760 and the lines
            // fall at 820, 880 and 940.
            val y = floorTop + (h - floorTop) * row / 4f
            drawLine(Color(0x33E7C46A), Offset(0f, y), Offset(w, y), strokeWidth = 2f)
        }

        // three rows of worshippers, far to near
        val rows = listOf(
            Triple(0.170f, 0.830f, Color(0xFF0A3A2C)),
            Triple(0.220f, 0.895f, Color(0xFF052A20)),
            Triple(0.280f, 0.955f, Color(0xFF010C09))
        )
        // Each triple holds figure height and baseline as fractions of h, plus colour; nearer rows
        // are larger, lower and darker, and they are drawn last, so they overlap the far rows.
        rows.forEachIndexed { r, (size0, base, color) ->
            val h0 = h * size0
            val spacing = h0 * 1.25f
            // Two extra figures cover the negative start and the odd-row shift; at 1920×1080, row
            // 0 has spacing 229.5 and count 10.
            val count = (w / spacing).toInt() + 2
            val oy = h * base
            for (k in 0 until count) {
                val ox = -spacing * 0.2f + k * spacing + if (r % 2 == 1) spacing * 0.5f else 0f
                // Each row lags 0.18 s and each figure 0.04 s behind its left neighbour.
                drawWorshipper(poseAt(timeSec - r * 0.18f - k * 0.04f), ox + h0 * 0.20f, oy, h0, color)
            }
        }
    }
}

private fun DrawScope.drawGlowArches(w: Float, h: Float) {
    val glow = Color(0x66E7C46A)

    // keel-arch outline, stroked and faintly filled
    fun glowArch(cx: Float, baseY: Float, archW: Float, archH: Float, stroke: Stroke) {
        // The path is left open at the base, so the fill closes it along the baseline while the
        // stroke leaves the floor edge undrawn.
        val arch = Path().apply {
            moveTo(cx - archW / 2f, baseY)
            lineTo(cx - archW / 2f, baseY - archH * 0.55f)
            // keel apex: two converging curves from the springing line to the point
            cubicTo(
                cx - archW / 2f, baseY - archH * 0.85f,
                cx - archW * 0.12f, baseY - archH * 0.95f,
                cx, baseY - archH
            )
            cubicTo(
                cx + archW * 0.12f, baseY - archH * 0.95f,
                cx + archW / 2f, baseY - archH * 0.85f,
                cx + archW / 2f, baseY - archH * 0.55f
            )
            lineTo(cx + archW / 2f, baseY)
        }
        drawPath(arch, glow, style = stroke)
        drawPath(arch, Color(0x14F7E7B0))
    }

    val stroke = Stroke(width = h * 0.004f)
    // The two central arches share one baseline at 0.80h and nest, the inner one narrower and
    // lower.
    glowArch(w * 0.5f, h * 0.80f, w * 0.20f, h * 0.60f, stroke)
    glowArch(w * 0.5f, h * 0.80f, w * 0.15f, h * 0.50f, stroke)

    // smaller flanking arches
    for (side in listOf(-1, 1)) {
        val cx = w * 0.5f + side * w * 0.25f
        glowArch(cx, h * 0.80f, w * 0.13f, h * 0.46f, stroke)
        val cx2 = w * 0.5f + side * w * 0.40f
        glowArch(cx2, h * 0.80f, w * 0.10f, h * 0.38f, stroke)
    }

    // hanging chandeliers
    for (i in -4..4) {
        val x = w * 0.5f + i * w * 0.105f
        // Kotlin's i % 2 is −1, 0 or 1, so drops are 0.085h for odd negative i, 0.10h for even i
        // and 0.115h for odd positive i.
        val drop = ((i % 2) * 0.015f + 0.10f) * h
        drawLine(glow, Offset(x, 0f), Offset(x, drop), strokeWidth = 2f)
        val bulb = Offset(x, drop + h * 0.018f)
        // A soft halo fades to transparent over 0.07h; a small solid gold core is drawn on top.
        drawCircle(
            Brush.radialGradient(listOf(Color(0x99F7E7B0), Color.Transparent), bulb, h * 0.07f),
            h * 0.07f, bulb
        )
        drawCircle(C.goldLight, h * 0.010f, bulb)
    }
}
