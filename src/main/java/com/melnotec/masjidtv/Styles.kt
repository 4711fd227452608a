/*
 * Draws the alternative full-screen layouts shown while waiting for iqamah and while a prayer is
 * in progress, plus the display-name lists for choosing among them. Apart from animation, each
 * screen keeps no state of its own: it reads countdowns and prayer labels from a TvState, and the
 * masjid name or prayer length from MasjidConfig, and redraws whenever the caller passes new
 * values. The animated prayer screens share one time source, rememberClockSec, whose elapsed
 * seconds drive star twinkle, star rotation and the eight-second rotation of PrayerMessages.
 * Canvas scenes place almost everything as fractions of the canvas width and height, so they scale
 * with the screen.
 */
package com.melnotec.masjidtv

import androidx.compose.animation.Crossfade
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

// ═════════════════════════════════════════════════════════
//  ALTERNATIVE STYLES — prayer-in-progress and iqamah countdown.
// ═════════════════════════════════════════════════════════

// Display names of the available styles.
val IQ_STYLE_NAMES = listOf("Gold ring", "Full-screen countdown", "Flip clock")
/**
 * Both lists are read-only lists of three labels, so any index used to read them must stay within
 * 0..2, or get throws IndexOutOfBoundsException.
 */
val PRAYER_STYLE_NAMES = listOf("Worshippers", "Night mosque", "Golden star")

// ── Free animation clock: seconds elapsed since first composition, updated every ~33 ms ──
@Composable
fun rememberClockSec(): Float {
    // Held in Compose state so that each write recomposes whatever read it, and remember keeps the
    // value across recompositions of the caller.
    var sec by remember { mutableStateOf(0f) }
    // Keyed on Unit, so the loop starts once when the caller enters composition and is cancelled
    // when it leaves; delay is the suspension point where that cancellation takes effect.
    LaunchedEffect(Unit) {
        // Elapsed time is measured from a fixed nanoTime base rather than by adding up the 33 ms
        // delays, so scheduling jitter never builds up into drift: if one wait stretches to 50 ms,
        // the next value still reads the true 0.05 s.
        val t0 = System.nanoTime()
        while (true) { sec = (System.nanoTime() - t0) / 1_000_000_000f; delay(33) }
    }
    // Callers read this during composition, so each update, about 30 per second, recomposes the
    // calling screen and redraws any Canvas that uses it.
    return sec
}

// ── Rotating prayer messages (English paired with Arabic) ──
private val PRAYER_LINES = listOf(
    "Please keep your phones silent" to "الصلاة قائمة",
    "Straighten the rows and fill the gaps" to "سَوُّوا صُفُوفَكُمْ",
    "Indeed, prayer has been decreed upon the believers at specified times" to
        "إِنَّ الصَّلَاةَ كَانَتْ عَلَى الْمُؤْمِنِينَ كِتَابًا مَوْقُوتًا",
    "May Allah accept our prayers" to "تَقَبَّلَ اللَّهُ مِنَّا وَمِنكُمْ",
)

@Composable
private fun PrayerMessages(sec: Float, modifier: Modifier = Modifier) {
    // Elapsed time is cut into 8-second slots and wrapped by the list size: at sec = 37.5, 37.5 /
    // 8 = 4.69 truncates to 4, and 4 % 4 = 0, so the first pair shows again. Because the clock
    // starts at zero, the first pair always opens.
    val idx = ((sec / 8f).toInt()) % PRAYER_LINES.size       // change message every 8 s
    // Crossfade keys on the Pair itself, so the 900 ms fade runs only when idx moves to a
    // different pair. The destructured (eng, ar) belongs to the state being drawn, which lets the
    // old and new messages overlap during the fade.
    Crossfade(targetState = PRAYER_LINES[idx], modifier = modifier, animationSpec = tween(900), label = "msg") { (eng, ar) ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The Arabic line is held to one line, while the English line below may wrap to two
            // and is centred.
            Text(ar, style = serif(sp(32), C.muted), maxLines = 1)
            Spacer(Modifier.height(d(4)))
            Text(eng, style = sans(sp(44), C.cream, FontWeight.SemiBold), textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}

// ─────────────────────────────────────────────────────────
//  PRAYER‑IN‑PROGRESS ANIMATED SCREENS
// ─────────────────────────────────────────────────────────
// Small shared pill: time until the screen returns, plus the masjid name
@Composable
private fun ReturnPill(state: TvState, config: MasjidConfig, modifier: Modifier) {
    // The outer Box takes the caller's modifier, so the pill's position comes from the call site;
    // both callers here align it to BottomCenter.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // RoundedCornerShape(50) is a 50 percent corner, which gives fully rounded ends; clip
        // comes before background so the translucent black fill takes the rounded shape.
        Box(Modifier.clip(RoundedCornerShape(50)).background(Color(0x99000000)).padding(horizontal = d(34), vertical = d(8))) {
            // The time left comes from secondsLeftPrayer passed through hms, and the masjid name
            // follows a bullet on the same line.
            Text("Screen returns in ${hms(state.secondsLeftPrayer)}   •   ${config.name}",
                style = sans(sp(28), C.goldLight, FontWeight.Medium))
        }
    }
}

// ───── IQAMAH STYLE 2 — full‑screen countdown ─────
@Composable
fun IqamahFullScreen(st: TvState, cfg: MasjidConfig) {
    // Children draw in declaration order, so the background comes first, the dome and lamp Canvas
    // next, and the text column last, which keeps the text on top of the drawing.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // ══════════════════════════════
        // BACKGROUND
        // ══════════════════════════════
        IslamicBackground(
            glow = 1.3f
        )

        // ══════════════════════════════
        // MOSQUE DOME
        // ══════════════════════════════
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // The dome is centred horizontally with its base 2 percent above the bottom. On a
            // 1920×1080 canvas cx = 960, baseY = 1058.4, domeWidth = 1190.4 and domeHeight = 1026,
            // so the apex sits 1058.4 − 1026 = 32.4 px from the top.
            val w = size.width
            val h = size.height

            val cx = w / 2f
            val baseY = h * 0.98f

            val domeWidth = w * 0.62f
            val domeHeight = h * 0.95f

            // open outline: the base line is not closed
            val domePath = Path().apply {

                // The outline starts at the bottom-left corner, rises straight up the left wall to
                // 55 percent of the dome height, then two mirrored cubic curves meet at the apex
                // above cx.
                moveTo(
                    cx - domeWidth / 2f,
                    baseY
                )

                lineTo(
                    cx - domeWidth / 2f,
                    baseY - domeHeight * 0.55f
                )

                // The control points pull the left side from the top of the wall toward the crest;
                // the controls at 0.97 of the height flatten the curve just beside the apex.
                cubicTo(
                    cx - domeWidth / 2f,
                    baseY - domeHeight * 0.85f,

                    cx - domeWidth * 0.12f,
                    baseY - domeHeight * 0.97f,

                    cx,
                    baseY - domeHeight
                )

                // Mirror of the previous curve, using the same factors with the x offsets reversed
                // and ending at the top of the right wall, so the outline is symmetric about cx.
                cubicTo(
                    cx + domeWidth * 0.12f,
                    baseY - domeHeight * 0.97f,

                    cx + domeWidth / 2f,
                    baseY - domeHeight * 0.85f,

                    cx + domeWidth / 2f,
                    baseY - domeHeight * 0.55f
                )

                // The path is never closed. The fill pass still fills it as if a straight base
                // line joined the ends, while the Stroke pass draws only the walls and the arch,
                // so no line is stroked across the bottom.
                lineTo(
                    cx + domeWidth / 2f,
                    baseY
                )
            }

            // ── DOME ──
            drawPath(
                path = domePath,
                color = Color(0x1AF7E7B0)
            )

            // Stroke width scales with height: 0.004 × 1080 ≈ 4.3 px.
            drawPath(
                path = domePath,
                color = Color(0x55E7C46A),
                style = Stroke(
                    width = h * 0.004f
                )
            )

            // ══════════════════════════════
            // LIGHTS
            // ══════════════════════════════
            for (i in -3..3) {

                // i from −3 to 3 gives seven lamps spaced 7 percent of the width apart, symmetric
                // about the centre; on a 1920-wide canvas they sit at 960 ± 134.4, ± 268.8 and ±
                // 403.2. Each cord runs from 14.2 to 17.5 percent of the height, and the glow and
                // glass are centred at 18.8 percent.
                val x = cx + i * w * 0.07f

                // light cord
                drawLine(
                    color = Color(0x44E7C46A),

                    start = Offset(
                        x,
                        h * 0.142f
                    ),

                    end = Offset(
                        x,
                        h * 0.175f
                    ),

                    strokeWidth = 2f
                )

                // outer glow
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0x66F7E7B0),
                            Color.Transparent
                        ),

                        center = Offset(
                            x,
                            h * 0.188f
                        ),

                        radius = h * 0.04f
                    ),

                    radius = h * 0.04f,

                    center = Offset(
                        x,
                        h * 0.188f
                    )
                )

                // lamp glass
                drawCircle(
                    color = C.goldLight,

                    radius = h * 0.008f,

                    center = Offset(
                        x,
                        h * 0.188f
                    )
                )
            }
        }

        // ══════════════════════════════
        // UI CONTENT
        // ══════════════════════════════
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = d(56),
                    vertical = d(30)
                ),

            verticalArrangement = Arrangement.Top,

            horizontalAlignment = Alignment.Start
        ) {

            // Header gets the same state and config and sits at the top of the padded column,
            // above the centred countdown block.
            Header(
                st,
                cfg
            )

            // weight(1f) gives this inner column all the height the Header leaves, so
            // Arrangement.Center centres the countdown in the space below the header rather than
            // on the whole screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),

                verticalArrangement = Arrangement.Center,

                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Text(
                    text = "AZAN HAS BEEN CALLED",

                    style = sans(
                        sp(34),
                        C.gold,
                        FontWeight.Bold
                    ).copy(
                        letterSpacing = sp(10)
                    )
                )

                // The English label and the Arabic name share a row and are centred vertically on
                // each other despite their different font sizes.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {

                    Text(
                        text = st.nextAzanLabel,

                        style = serif(
                            sp(120),
                            C.cream
                        )
                    )

                    Spacer(
                        Modifier.width(d(30))
                    )

                    Text(
                        text = st.nextAzanArabic,

                        style = serif(
                            sp(90),
                            C.gold
                        )
                    )
                }

                Text(
                    text = "IQAMAH IN",

                    style = sans(
                        sp(38),
                        C.gold,
                        FontWeight.Bold
                    ).copy(
                        letterSpacing = sp(12)
                    )
                )

                // The countdown text comes from hms(st.secondsToIqamah) and is kept to a single
                // line at a very large thin size.
                Text(
                    text = hms(
                        st.secondsToIqamah
                    ),

                    maxLines = 1,

                    style = sans(
                        sp(330),
                        C.cream,
                        FontWeight.Thin
                    )
                )

                // This is the share of the window still left: with secondsToIqamah = 300 and
                // iqamahWindowSec = 600, progress = 0.5. coerceAtLeast(1) stops a zero window from
                // producing an infinite or NaN ratio, and coerceIn turns a negative countdown into
                // 0 and one longer than the window into a full bar.
                val progress = (
                        st.secondsToIqamah.toFloat() /
                                st.iqamahWindowSec
                                    .coerceAtLeast(1)
                        ).coerceIn(0f, 1f)

                // The track is 62 percent of the column width; the inner fill takes
                // fillMaxWidth(progress) of the track, so the gold bar shrinks toward the left as
                // iqamah nears.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.62f)
                        .height(d(14))
                        .clip(
                            RoundedCornerShape(50)
                        )
                        .background(
                            Color(0x33FFFFFF)
                        ),

                    contentAlignment = Alignment.TopStart
                ) {

                    // At progress 0, fillMaxWidth(0f) gives zero width and the gold fill
                    // disappears, leaving only the faint track.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(d(14))
                            .background(
                                goldBrush
                            )
                    )
                }

                Spacer(
                    Modifier.height(d(18))
                )

                // The azan and iqamah clock times are each built from fmt12 and ampm applied to
                // the minute values in TvState.
                Text(
                    text =
                        "Azan  " +
                                fmt12(
                                    st.nextAzanMin
                                ) +
                                " " +
                                ampm(
                                    st.nextAzanMin
                                ) +
                                "      •      Iqamah  " +
                                fmt12(
                                    st.nextIqamahMin
                                ) +
                                " " +
                                ampm(
                                    st.nextIqamahMin
                                ),

                    style = sans(
                        sp(42),
                        C.goldLight,
                        FontWeight.Medium
                    )
                )

                // fillMaxWidth makes TextAlign.Center act across the whole column width instead of
                // only the text's own width.
                Text(
                    text =
                        "Please make wudhu and take your place in the rows",

                    modifier = Modifier
                        .fillMaxWidth(),

                    textAlign = TextAlign.Center,

                    style = sans(
                        sp(30),
                        C.muted
                    )
                )
            }
        }
    }
}

// ───── IQAMAH STYLE 3 — MINUTES:SECONDS flip cards ─────
@Composable
private fun FlipCard(c: Char, compact: Boolean = false) {

    // One shape is used for both clip and border, so the gold edge follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(d(18))

    // Compact cards are d(116) by d(168) instead of d(142) by d(214), and the digit drops from 190
    // to 140 sp to match.
    Box(
        modifier = Modifier
            .size(
                width = if (compact) d(116) else d(142),
                height = if (compact) d(168) else d(214)
            )
            .clip(shape)
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF0E3A2D),
                        Color(0xFF031A13)
                    )
                )
            )
            .border(
                width = d(2),
                brush = Brush.verticalGradient(
                    listOf(
                        C.goldLight,
                        C.goldDark
                    )
                ),
                shape = shape
            ),

        contentAlignment = Alignment.Center
    ) {

        Text(
            text = c.toString(),

            maxLines = 1,

            style = sans(
                if (compact) sp(140) else sp(190),
                C.cream,
                FontWeight.Medium
            )
        )

        // This dark band across the vertical middle is drawn after the digit, so it overlays the
        // glyph and splits the card into an upper and a lower half.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(d(3))
                .background(
                    Color(0xCC000000)
                )
                .align(Alignment.Center)
        )

        // The gold tab on the left end of the split line is centred vertically like the band; the
        // next Box mirrors it on the right.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(
                    width = d(8),
                    height = d(26)
                )
                .background(C.gold)
        )

        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(
                    width = d(8),
                    height = d(26)
                )
                .background(C.gold)
        )
    }
}

/**
 * The compact flag switches every spacing, font and card size in this panel to the smaller of its
 * two values; the layout order is the same either way.
 */
@Composable
fun IqamahFlipPanel(
    st: TvState,
    compact: Boolean = false
) {

    // Negative countdowns clamp to zero. With secondsToIqamah = 125, minutes = 2 and seconds = 5;
    // with −3, Kotlin's truncating division and remainder give 0 and −3, both clamp to 0, and the
    // cards read 00:00.
    val minutes =
        (st.secondsToIqamah / 60)
            .coerceAtLeast(0)

    val seconds =
        (st.secondsToIqamah % 60)
            .coerceAtLeast(0)

    // Zero-padded to two digits so that characters 0 and 1 both exist for the two cards: 2 becomes
    // "02".
    val minuteText =
        "%02d".format(minutes)

    val secondText =
        "%02d".format(seconds)

    // goldCard comes after fillMaxSize and before padding, so the padding insets the content
    // inside whatever goldCard applies.
    Column(
        modifier = Modifier.fillMaxSize().goldCard().padding(
            if (compact) d(8) else d(18)
        ),

        verticalArrangement =
            Arrangement.Center,

        horizontalAlignment =
            Alignment.CenterHorizontally
    ) {

        Text(
            text = "AZAN HAS BEEN CALLED",

            style = sans(
                if (compact) sp(22) else sp(28),
                C.gold,
                FontWeight.Bold
            ).copy(
                letterSpacing = sp(6)
            )
        )

        // ARABIC + ENGLISH

        Text(
            text =
                st.nextAzanLabel +
                        "  " +
                        st.nextAzanArabic,

            style = serif(
                if (compact) sp(44) else sp(60),
                C.cream
            )
        )

        Spacer(
            Modifier.height(
                if (compact) d(6) else d(20)
            )
        )

        Text(
            text = "IQAMAH IN",

            style = sans(
                if (compact) sp(22) else sp(30),
                C.gold,
                FontWeight.Bold
            ).copy(
                letterSpacing = sp(8)
            )
        )

        Spacer(
            Modifier.height(
                if (compact) d(4) else d(10)
            )
        )

        // ══════════════════════════════
        // MINUTES : SECONDS
        // ══════════════════════════════

        Row(
            verticalAlignment =
                Alignment.CenterVertically
        ) {

            // Each pair of digit cards sits in its own row, d(8) apart; the colon column between
            // the two rows adds horizontal padding so the minute and second groups read as
            // separate.
            Row(
                verticalAlignment =
                    Alignment.Top,

                horizontalArrangement =
                    Arrangement.spacedBy(
                        d(8)
                    )
            ) {

                // These are the first and second characters of the padded text, so "07" shows 0 on
                // the first card and 7 on the second.
                FlipCard(
                    minuteText[0],
                    compact
                )

                FlipCard(
                    minuteText[1],
                    compact
                )
            }

            // colon dots
            Column(
                modifier = Modifier.padding(horizontal = d(10)),

                verticalArrangement =
                    Arrangement.spacedBy(d(30))
            ) {

                // Two gold dots d(30) apart form the colon, and RoundedCornerShape(50) on a square
                // makes each one a circle.
                Box(
                    Modifier.size(d(16)).clip(RoundedCornerShape(50)).background(C.gold)
                )

                Box(
                    Modifier.size(d(16)).clip(RoundedCornerShape(50)).background(C.gold)
                )
            }

            Row(
                verticalAlignment =
                    Alignment.Top,

                horizontalArrangement =
                    Arrangement.spacedBy(
                        d(8)
                    )
            ) {

                FlipCard(
                    secondText[0],
                    compact
                )

                FlipCard(
                    secondText[1],
                    compact
                )
            }
        }

        Spacer(
            Modifier.height(
                if (compact) d(4) else d(12)
            )
        )

        // LABELS

        Row(
            modifier = Modifier.fillMaxWidth(),

            verticalAlignment =
                Alignment.Top,

            horizontalArrangement =
                Arrangement.SpaceEvenly
        ) {

            // The labels are spread with SpaceEvenly across the full panel width, not measured
            // against the card groups above them.
            Text(
                "MINUTES",

                style = sans(
                    if (compact) sp(18) else sp(24),
                    C.muted,
                    FontWeight.Bold
                ).copy(
                    letterSpacing = sp(4)
                )
            )

            Text(
                "SECONDS",

                style = sans(
                    if (compact) sp(18) else sp(24),
                    C.muted,
                    FontWeight.Bold
                ).copy(
                    letterSpacing = sp(4)
                )
            )
        }

        Spacer(
            Modifier.height(
                if (compact) d(4) else d(18)
            )
        )

        // Shows the iqamah clock time, built from nextIqamahMin through fmt12 and ampm.
        Text(
            text =
                "Iqamah at  " +
                        fmt12(
                            st.nextIqamahMin
                        ) +
                        " " +
                        ampm(
                            st.nextIqamahMin
                        ),

            style = sans(
                if (compact) sp(32) else sp(42),
                C.goldLight,
                FontWeight.SemiBold
            )
        )
    }
}
// ════════════════════════════════════════════════════════════════════════════════
// STYLE 2 — NIGHT MOSQUE (peaceful night scene)
// Starry sky, big moon, mosque skyline silhouette, rotating calm messages.
// ════════════════════════════════════════════════════════════════════════════════
@Composable
fun PrayerNightMosque(st: TvState, cfg: MasjidConfig) {
    // One clock feeds both the Canvas twinkle and PrayerMessages, so the star animation and the
    // message rotation share one time base.
    val sec = rememberClockSec()
    // Seed 11 makes the 130 stars identical on every composition, and remember keeps the list so
    // the values are not rebuilt each frame. Each array holds x in 0..1, y in 0..0.7 (the upper 70
    // percent of the sky), a size factor in 0.6..2.4 and a phase in 0..6.28 radians.
    val starSeeds = remember {                       // stable random stars: x,y,size,twinklePhase
        val r = Random(11); List(130) { floatArrayOf(r.nextFloat(), r.nextFloat() * .7f, 0.6f + r.nextFloat() * 1.8f, r.nextFloat() * 6.28f) }
    }
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            // ── night sky gradient ──
            drawRect(Brush.verticalGradient(listOf(Color(0xFF010D12), Color(0xFF05261F), Color(0xFF0E5240), Color(0xFF3E8A5C)), startY = 0f, endY = h))
            // ── twinkling stars ──
            starSeeds.forEach { s ->
                val tw = 0.35f + 0.65f * (0.5f + 0.5f * sin(sec * 1.3f + s[3]))
                // Alpha follows a sine in 0.35..1.0: sin gives −1..1, which is mapped to 0..1 and
                // then to 0.35 + 0.65 × that, with each star offset by its own phase; at 1.3 rad/s
                // one cycle lasts about 4.8 s. Radius scales by h / 1080, so a size factor of 1.8
                // is 1.8 px at a height of 1080.
                drawCircle(C.goldLight.copy(alpha = tw), radius = (s[2] * h / 1080f), center = Offset(s[0] * w, s[1] * h))
            }
            // ── big moon glow + crescent ──
            val moon = Offset(w * 0.9f, h * 0.4f)
            // The glow surrounds a moon at 90 percent of the width and 40 percent of the height;
            // the gradient radius matches the circle radius, h × 0.24, so it fades to transparent
            // exactly at the edge, and the crescent drawn next sits on top of it.
            drawCircle(Brush.radialGradient(listOf(Color(0x55F7E7B0), Color.Transparent), center = moon, radius = h * 0.24f), radius = h * 0.24f, center = moon)
            crescent(moon, h * 0.085f, C.goldLight)
            // skyline is drawn last on the canvas, so its dark shapes cover the lower sky, the
            // moon glow and any stars that fall behind the minarets.
            skyline(w, h)
        }
        // ── gentle floating calm messages ──
        Column(Modifier.fillMaxWidth().padding(top = d(50)), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("PRAYER IS IN PROGRESS", style = serif(sp(100), C.goldLight).copy(letterSpacing = sp(6)), textAlign = TextAlign.Center)
            Text("${st.nextAzanLabel} • ${st.nextAzanArabic}", style = sans(sp(40), C.gold, FontWeight.Medium).copy(letterSpacing = sp(3)))
            Spacer(Modifier.height(d(18)))
            // PrayerMessages gets the same clock value as the star twinkle.
            PrayerMessages(sec)
        }
        // Placed at the bottom centre of the outer Box, d(26) above the edge, over the ground band
        // of the skyline.
        ReturnPill(st, cfg, Modifier.align(Alignment.BottomCenter).padding(bottom = d(26)))
    }
}

// ── city skyline — domes on a courtyard base, twin big minarets, a row of lit arched windows ──
private fun DrawScope.skyline(w: Float, h: Float) {
    // base, at 80 percent of the height, is the ground line; dk is the colour of every dark shape,
    // and domeC is the lit colour used for finials, balconies, windows and the glow.
    val base = h * 0.80f; val dk = Color(0xFF020D0A); val domeC = Color(0xFFF7D77A)
    drawRect(dk, Offset(0f, base), Size(w, h - base))                          // ground fill
    // The courtyard is 16 percent of the height tall and spans 28 to 72 percent of the width;
    // every dome stands on its top edge, platTop.
    val platH = h * 0.16f; val platTop = base - platH
    drawRect(dk, Offset(w * 0.28f, platTop), Size(w * 0.44f, base - platTop))      // big courtyard base
    // big central dome + smaller side domes
    fun dome(cx: Float, dw: Float, dh: Float, baseY: Float) {
        // Builds a closed shape from the left base through two cubics meeting at the apex, whose
        // controls at 1.05 × dh overshoot slightly to round the crest, then down to the right
        // base; close() adds the base line.
        val p = Path().apply { moveTo(cx - dw / 2f, baseY)
            cubicTo(cx - dw / 2f, baseY - dh * .9f, cx - dw * .15f, baseY - dh * 1.05f, cx, baseY - dh)
            cubicTo(cx + dw * .15f, baseY - dh * 1.05f, cx + dw / 2f, baseY - dh * .9f, cx + dw / 2f, baseY)
            close() }
        drawPath(p, dk)
        // The finial is a round-capped line rising 5 percent of the height above the apex, topped
        // by a lit circle at its end.
        drawLine(dk, Offset(cx, baseY - dh), Offset(cx, baseY - dh - h * .05f), strokeWidth = h * .006f, cap = StrokeCap.Round)
        drawCircle(domeC, radius = h * .006f, center = Offset(cx, baseY - dh - h * .05f))
    }
    // The central dome is as tall as the courtyard, so its apex reaches base − 2 × platH = 0.48h,
    // about y = 518 on a 1080 px canvas.
    dome(w * .5f, w * .19f, platH, platTop)          // big central dome
    // The side domes at 35 and 65 percent of the width are 9 percent of the height tall and stand
    // on the same platform top.
    dome(w * .35f, w * .10f, h * .09f, platTop); dome(w * .65f, w * .10f, h * .09f, platTop)
    // pencil minarets (thin tall) — twin large + 2 small
    fun minaret(cx: Float, mw: Float, mh: Float) {
        // The shaft rises mh from the ground line, and a wider band, 1.8 × mw across and 0.5 × mw
        // deep, caps its top as a gallery.
        drawRect(dk, Offset(cx - mw / 2f, base - mh), Size(mw, mh))
        drawRect(dk, Offset(cx - mw * .9f, base - mh), Size(mw * 1.8f, mw * .5f))
        // The spire triangle rises 2.2 × mw above the shaft, and the lit ball is centred at 2.3 ×
        // mw, just above the spire tip.
        val spire = Path().apply { moveTo(cx - mw * .75f, base - mh); lineTo(cx, base - mh - mw * 2.2f); lineTo(cx + mw * .75f, base - mh); close() }
        drawPath(spire, dk); drawCircle(domeC, radius = mw * .14f, center = Offset(cx, base - mh - mw * 2.3f))
        // Four small lit rectangles sit 20, 40, 60 and 80 percent of the shaft height down from
        // its top, each raised by mw.
        for (i in 1..4) drawRect(domeC, Offset(cx - mw * .12f, base - mh + i * mh * .2f - mw), Size(mw * .24f, mw * .5f))  // balconies
    }
    // The big pair stands at 22 and 78 percent of the width and is 38 percent of the height tall;
    // with base at 0.8h, each shaft tops out at 0.42h.
    minaret(w * .22f, w * .020f, h * .38f); minaret(w * .78f, w * .020f, h * .38f)   // twin big
    // The smaller pair stands outside them at 12 and 88 percent of the width, 24 percent of the
    // height tall.
    minaret(w * .12f, w * .014f, h * .24f); minaret(w * .88f, w * .014f, h * .24f)   // smaller outer
    // small arched windows row
    for (i in 0..6) { val cx = w * (0.31f + i * 0.063f); val ah = h * .085f
        // Seven arched windows are centred from 31 to 68.8 percent of the width (0.31 + 6 ×
        // 0.063), each 2.2 percent of the width wide and starting 2 percent of the height above
        // base. The straight sides rise to 0.6 × ah, and the cubic with both controls at ah rounds
        // the top of the arch.
        drawPath(Path().apply { moveTo(cx - w * .022f / 2f, base - h * .02f); lineTo(cx - w * .022f / 2f, base - h * .02f - ah * .6f)
            cubicTo(cx - w * .022f / 2f, base - h * .02f - ah, cx + w * .022f / 2f, base - h * .02f - ah, cx + w * .022f / 2f, base - h * .02f - ah * .6f)
            // Filled at 90 percent opacity, so the lit windows stand out against the dark
            // courtyard behind them.
            lineTo(cx + w * .022f / 2f, base - h * .02f); close() }, domeC.copy(alpha = .9f)) }
    // warm lantern glow between domes
    drawCircle(Brush.radialGradient(listOf(Color(0x55F7D77A), Color.Transparent), center = Offset(w / 2f, base), radius = h * .18f),
        radius = h * .18f, center = Offset(w / 2f, base))
}

// ───── STYLE 3 — THE GOLDEN STAR: counter-rotating layered star outlines around a prayer countdown ring ─────
@Composable
fun PrayerGoldenStar(st: TvState, cfg: MasjidConfig) {
    val sec = rememberClockSec()
    // This is the full prayer length in seconds, kept at least 1 so the ring fraction never
    // divides by zero; prayerMinutes = 10 gives 600.
    val total = (cfg.prayerMinutes * 60).coerceAtLeast(1)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        IslamicBackground(glow = 1.5f)
        Canvas(Modifier.fillMaxSize()) {
            // The star centre is at 45 percent of the height, and the outermost star radius is 40
            // percent of the height.
            val w = size.width; val h = size.height; val c = Offset(w / 2f, h * 0.45f); val rad = h * 0.40f
            // layered rotating 16-point stars, alternating direction
            repeat(6) { i ->
                val r = rad * (1f - i * 0.13f); val sign = if (i % 2 == 0) 1f else -1f; val spin = (1.5f * i + 4f) * sec * sign
                // Layer i has radius rad × (1 − 0.13i), from rad down to 0.35 × rad at i = 5. Even
                // layers turn clockwise and odd layers counter-clockwise at (1.5i + 4) degrees per
                // second, so layer 0 turns at 4°/s and layer 5 at 11.5°/s. rotate works in degrees
                // and affects only the drawing inside its block.
                rotate(spin, pivot = c) {
                    val starPath = Path().apply {
                        // 32 vertices at steps of π/16 alternate between the full radius and 0.78
                        // × r, giving 16 points; k = 0 moves to the first vertex, later ones draw
                        // lines, and close() joins back to the start.
                        for (k in 0 until 32) { val a = Math.PI * k / 16.0; val rr = if (k % 2 == 0) r else r * 0.78f
                            val x = c.x + (rr * cos(a)).toFloat(); val y = c.y + (rr * sin(a)).toFloat(); if (k == 0) moveTo(x, y) else lineTo(x, y) }
                        close()
                    }
                    // Inner layers get a stronger fill (alpha 0.05 up to 0.15) and a fainter
                    // outline (alpha 0.55 down to 0.25).
                    drawPath(starPath, C.gold.copy(alpha = 0.05f + i * 0.02f))
                    drawPath(starPath, C.gold.copy(alpha = 0.55f - i * 0.06f), style = Stroke(2.5f))
                }
            }
            // core orb + countdown ring
            val frac = (st.secondsLeftPrayer.toFloat() / total).coerceIn(0f, 1f)
            // frac is secondsLeftPrayer / total clamped to 0..1, so with 300 of 600 seconds left
            // the arc spans 180°. The orb, 0.29h in radius, is drawn after the stars, and its
            // dark, mostly opaque fill hides the layers at 0.244h, 0.192h and 0.14h and most of
            // the 0.296h layer.
            val orb = h * 0.29f
            drawCircle(Brush.radialGradient(listOf(Color(0xEE021A13), Color(0xCC031F17)), center = c, radius = orb), radius = orb, center = c)
            // A faint full circle at the same radius forms the track under the progress arc.
            drawCircle(Color(0x33FFFFFF), radius = orb, center = c, style = Stroke(10f))
            // The arc starts at −90°, the top, and sweeps clockwise by 360 × frac degrees without
            // joining the centre; topLeft and size give the orb's bounding square, so the arc lies
            // exactly on the track.
            drawArc(Brush.sweepGradient(listOf(C.goldDark, C.goldLight, C.gold, C.goldDark), center = c), -90f, 360f * frac, false,
                topLeft = Offset(c.x - orb, c.y - orb), size = Size(orb * 2f, orb * 2f),
                style = Stroke(10f, cap = StrokeCap.Round))
        }
        // The text column is centred on the whole box while the ring is centred at 45 percent of
        // the height, so the text block sits slightly below the centre of the ring.
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("الصلاة قائمة", style = serif(sp(84), C.goldLight, FontWeight.Normal))
            Text("PRAYER IS", style = serif(sp(54), C.cream).copy(letterSpacing = sp(10)))
            Text("IN PROGRESS", style = serif(sp(54), C.cream).copy(letterSpacing = sp(10)))
            Spacer(Modifier.height(d(10)))
            Text("${st.nextAzanLabel} • ${st.nextAzanArabic}", style = sans(sp(34), C.gold, FontWeight.Medium).copy(letterSpacing = sp(3)))
            // This is the same secondsLeftPrayer value that drives the ring, shown through hms.
            Text(hms(st.secondsLeftPrayer), style = sans(sp(60), C.goldLight, FontWeight.Light))
        }
        // The message strip sits d(76) above the bottom edge, above the ReturnPill, which is
        // placed at d(22).
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = d(76)).clip(RoundedCornerShape(d(26)))
            .background(Color(0x88021A13)).padding(vertical = d(8))) { PrayerMessages(sec) }
        ReturnPill(st, cfg, Modifier.align(Alignment.BottomCenter).padding(bottom = d(22)))
    }
}
