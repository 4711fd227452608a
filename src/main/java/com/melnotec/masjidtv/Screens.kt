/*
 * Renders the masjid TV display in Jetpack Compose. MasjidApp refreshes the time about once a
 * second, asks Engine.state for a TvState, and masjidAppContent picks what to draw from the phase
 * and the chosen styles. The choices are a prayer-in-progress screen, a full-screen Iqamah
 * countdown, the Mihrab layout or the main layout, each built from the header, clock, countdown,
 * timetable and ticker composables below. The global TimeFmt.use24 is set by MasjidApp during
 * composition and read by fmt12, ampm and clockText, so every time string follows it. Dev values
 * override the config styles whenever they are 0 or more. The bottom helpers supply the card
 * modifiers and the ring drawing that the panels share.
 */
package com.melnotec.masjidtv

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Nightlight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Built-in messages appended after the notices in Ticker; their indices come after the notices, so
 * the badge reads REMINDER while one of them is shown.
 */
val REMINDERS = listOf(
    "The first matter the servant will be brought to account for on the Day of Judgement is the prayer.",
    "Straighten your rows and stand shoulder to shoulder; fill the gaps.",
    "Please keep mobile phones silent inside the masjid.",
    "Whoever builds a masjid for Allah, Allah builds for him a house in Paradise.",
    "Prayer is the pillar of the religion.",
)

/**
 * The date is shifted by adj days before conversion, so adj 1 shows the Hijri date one day later
 * and -1 one day earlier. ChronoField.MONTH_OF_YEAR runs 1 to 12, so 1 is subtracted to index
 * HIJRI; month 9 reads HIJRI[8].
 */
fun hijri(date: LocalDate, adj: Int): String {
    val h = HijrahDate.from(date.plusDays(adj.toLong()))
    return "${h.get(ChronoField.DAY_OF_MONTH)} ${HIJRI[h.get(ChronoField.MONTH_OF_YEAR) - 1]} ${h.get(ChronoField.YEAR)} AH"
}

/** Minutes-of-day formatted as time (12-hour ⇄ 24-hour per preference). */
fun fmt12(min: Int): String {
    // Folds any value, negative or past a day, into 0..1439 before splitting into hours and
    // minutes. For example -30 gives ((-30 % 1440) + 1440) % 1440 = 1410, which is 23:30, and 1500
    // gives 60, which is 01:00.
    val m = ((min % 1440) + 1440) % 1440
    val h24 = m / 60; val mi = m % 60
    // In 12-hour mode the hour is not padded and both 0 and 12 show as 12. For example 785 is
    // 13:05, shown as "1:05", and 5 shows as "12:05".
    return if (TimeFmt.use24) "%02d:%02d".format(h24, mi)
    else { val h = h24 % 12; "%d:%02d".format(if (h == 0) 12 else h, mi) }
}

/** AM/PM marker (empty in 24-hour mode). */
fun ampm(min: Int): String =
    if (TimeFmt.use24) "" else if (((min % 1440) + 1440) % 1440 / 60 < 12) "AM" else "PM"

/** Live clock text (h:mm or HH:mm). */
fun clockText(t: ZonedDateTime): String =
    if (TimeFmt.use24) "%02d:%02d".format(t.hour, t.minute)
    else { val h = t.hour % 12; "%d:%02d".format(if (h == 0) 12 else h, t.minute) }

/** Countdown seconds → H:MM:SS / MM:SS. */
fun hms(sec: Int): String {
    // A negative count is clamped to zero, so an overdue countdown shows 00:00 and never a minus
    // sign.
    val s = sec.coerceAtLeast(0)
    // From one hour up the hours are unpadded; below that, minutes are padded to two digits. For
    // example 3725 gives "1:02:05" and 125 gives "02:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
}

/**
 * Indexed by month minus one in hijri(), so the order must follow Hijri months 1 to 12.
 */
private val HIJRI = listOf("Muharram","Safar","Rabi' al-Awwal","Rabi' al-Thani","Jumada al-Ula",
    "Jumada al-Akhirah","Rajab","Sha'ban","Ramadan","Shawwal","Dhu al-Qi'dah","Dhu al-Hijjah")

/* ============================ TV APP ============================ */

@Composable
fun MasjidApp(cfg: MasjidConfig, onOpenSettings: () -> Unit, syncNote: String) {
    // The initial value already carries Dev.offsetSec, so every time and state shown is shifted by
    // that offset.
    var now by remember { mutableStateOf(ZonedDateTime.now(cfg.zone).plusSeconds(Dev.offsetSec)) }
    // Wake just after each whole second.
    LaunchedEffect(Unit) { while (true) {
        // The time is rebuilt from the system clock on each pass rather than stepped by one
        // second, so a late wake-up never makes the clock drift.
        now = ZonedDateTime.now(cfg.zone).plusSeconds(Dev.offsetSec)
        // Waits until just past the next second boundary. At 300 ms into a second it waits 1000 -
        // 300 + 5 = 705 ms, so the update lands after the tick and the seconds digit is neither
        // repeated nor skipped.
        delay(1000L - (System.currentTimeMillis() % 1000L) + 5L)
    } }
    // This global is assigned during composition, before any child formats a time. A time24 of 1
    // selects 24-hour text; any other value selects 12-hour text.
    TimeFmt.use24 = cfg.time24 == 1
    // The remembered time may carry an older zone if cfg.zone has changed, so it is converted to
    // the current zone before the state is computed.
    val t = now.withZoneSameInstant(cfg.zone)
    // The whole display state is recomputed from the time and config on every recomposition, which
    // happens about once a second.
    val st = Engine.state(t, cfg)
    // OK (DPAD centre or Enter) on the remote opens setup again.
    val focus = remember { FocusRequester() }
    // Focus is requested once at start so remote key events reach this Box without the user moving
    // focus first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The handler returns true, consuming the event, only for OK or Enter on key-up, so one press
    // opens settings once; other keys return false and pass on. The content is wrapped in Scaled,
    // whose factor is passed on as f.
    Box(Modifier.fillMaxSize().focusRequester(focus).focusable().onKeyEvent { e ->
        (e.type == KeyEventType.KeyUp && (e.key == Key.DirectionCenter || e.key == Key.Enter)).also { if (it) onOpenSettings() }
    }) { Scaled { f -> masjidAppContent(st, cfg, syncNote, f) } }
}

// The display for the current phase, over the backdrop: the prayer-in-progress style, the
// full-screen Iqamah countdown, or the chosen main layout. Dev values win when set (>= 0).
@Composable
private fun masjidAppContent(st: TvState, cfg: MasjidConfig, syncNote: String, f: Float) {
    // Each of the three choices falls back to the config on its own, so a single Dev override
    // leaves the other two as configured.
    val prayerStyle = if (Dev.prayerStyle >= 0) Dev.prayerStyle else cfg.prayerStyle
    val iqStyle = if (Dev.iqStyle >= 0) Dev.iqStyle else cfg.iqStyle
    val layout = if (Dev.layout >= 0) Dev.layout else cfg.layout
    Box(Modifier.fillMaxSize()) {
        // The backdrop is drawn first so every screen paints over it.
        IslamicBackground()
        // The order of branches matters. The prayer phase beats everything, and Iqamah takes the
        // whole screen only with style 1. Any other Iqamah style falls through to the layouts,
        // which draw their own Iqamah panel in the left column.
        when {
            // Style 1 and style 2 choose the two alternative scenes; any other value, including 0,
            // uses PrayerScreen.
            st.phase == Phase.PRAYER -> when (prayerStyle) {
                1 -> PrayerNightMosque(st, cfg)
                2 -> PrayerGoldenStar(st, cfg)
                else -> PrayerScreen(st, cfg)
            }
            st.phase == Phase.IQAMAH && iqStyle == 1 -> IqamahFullScreen(st, cfg)
            layout == 1 -> MihrabLayout(st, cfg, syncNote)
            else -> MainLayout(st, cfg, syncNote)
        }
    }
}

// ======================= MIHRAB LAYOUT ==============================

// Header, the dial beside the arch tiles and the sun arc, the Ramadan bar and the ticker.
@Composable
private fun MihrabLayout(state: TvState, config: MasjidConfig, syncNote: String) {
    // Null means there is no Ramadan data for the date, and then the Ramadan bar further down is
    // left out.
    val info = Ramadan.info(state.now.toLocalDate(), config, state.today)
    Column(Modifier.fillMaxSize().padding(horizontal = d(56), vertical = d(30))) {
        Header(state, config)
        Spacer(Modifier.height(d(22)))
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(d(34))) {
            Box(Modifier.width(d(620)).fillMaxHeight()) {
                // With style 1 the full-screen Iqamah view has already replaced this layout, so
                // here the Iqamah phase sees style 2 (the compact flip panel) or any other value
                // (the gold-ring IqamahPanel).
                val iqStyle = if (Dev.iqStyle >= 0) Dev.iqStyle else config.iqStyle
                when {
                    state.phase != Phase.IQAMAH -> MihrabDial(state, config)
                    iqStyle == 2 -> IqamahFlipPanel(state, compact = true)
                    else -> IqamahPanel(state, Modifier.fillMaxSize())
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(d(20))) {
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(d(14))) {
                    // There is one tile for each index 0 to 5, Sunrise included, and the six tiles
                    // share the row width equally.
                    for (i in 0..5) ArchTile(state, i, Modifier.weight(1f).fillMaxHeight())
                }
                SunArc(state, Modifier.fillMaxWidth().height(d(170)))
            }
        }
        if (info != null) {
            Spacer(Modifier.height(d(16)))
            // The first text argument is the taraweeh time because RamadanBar's first parameter
            // fills its Tarawih slot; each time is rendered with fmt12 and ampm.
            RamadanBar(Modifier.fillMaxWidth().height(d(52)), "${fmt12(info.taraweehMin)} ${ampm(info.taraweehMin)}",
                "${fmt12(info.suhoorMin)} ${ampm(info.suhoorMin)}", "${fmt12(info.iftarMin)} ${ampm(info.iftarMin)}")
        }
        Spacer(Modifier.height(d(20)))
        // The ticker stays at a fixed height at the bottom, below the weighted middle row.
        Ticker(config, state, syncNote)
    }
}

// The dial: the clock in a gold ring, with the next Azan and the time left to it.
@Composable
private fun MihrabDial(state: TvState, config: MasjidConfig) {
    Box(Modifier.fillMaxSize().goldCard(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(d(540))) {
            // A faint full-size ring whose stroke is 3.5% of the side, followed by a thin gold
            // ring at 44% of the side as radius, so it sits inside the faint one.
            drawCircle(Color(0x33FFFFFF), style = Stroke(size.minDimension * 0.035f))
            drawCircle(goldBrush, radius = size.minDimension * 0.44f, style = Stroke(size.minDimension * 0.008f))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // clockText has no AM/PM, so the marker is added here from the hour: hours 0 to 11
            // give AM and 12 to 23 give PM. In 24-hour mode nothing is added.
            Text(clockText(state.now) + if (TimeFmt.use24) "" else if (state.now.hour < 12) " AM" else " PM",
                style = sans(sp(80), C.cream, FontWeight.Light), maxLines = 1)
            Text("NEXT AZAN", style = sans(sp(26), C.gold, FontWeight.Bold).copy(letterSpacing = sp(8)))
            Text("${state.nextAzanLabel}  ${state.nextAzanArabic}", style = serif(sp(52), C.cream), maxLines = 1)
            Text("${fmt12(state.nextAzanMin)} ${ampm(state.nextAzanMin)}", style = sans(sp(48), C.goldLight, FontWeight.SemiBold))
            Text("in " + hms(state.secondsToAzan), style = sans(sp(40), C.cream, FontWeight.SemiBold))
            // Draws only on Friday's Jumu'ah with khutbah data; otherwise it adds nothing.
            JumuahLine(state, config, 26)
        }
    }
}

// One arch tile of the day, highlighted and dimmed as TimesTable does with its rows.
@Composable
private fun ArchTile(state: TvState, i: Int, modifier: Modifier) {
    val sched = state.today
    val highlight = state.highlightRow == i
    // A tile counts as passed only in the normal phase, once its Azan (minutes times 60) is at or
    // before the current second, and only when it is not highlighted. An Azan at 795 minutes is
    // passed from second 47700 on. During Iqamah no tile is dimmed.
    val passed = state.phase == Phase.NORMAL && sched.azan[i] * 60 <= state.secOfDay && !highlight
    // The values are corner percentages: 50% on the top corners gives the arch, and 12% on the
    // bottom corners gives a soft base.
    val shape = RoundedCornerShape(50, 50, 12, 12)
    val tile = if (highlight) Modifier
        .background(Brush.verticalGradient(listOf(C.gold.copy(0.34f), C.gold.copy(0.10f))), shape)
        .border(d(2), C.gold, shape)
    else Modifier.background(Color(0x1AFFFFFF), shape).border(d(1), C.gold.copy(alpha = 0.35f), shape)
    val hdr = sans(sp(18), C.gold, FontWeight.Bold).copy(letterSpacing = sp(3))
    val time = sans(sp(32), if (highlight) C.goldLight else C.cream, FontWeight.SemiBold)
    // The 64 top padding keeps the text below the curve of the arch. Alpha is applied after the
    // background, so a passed tile dims as a whole.
    Column(modifier.then(tile).padding(top = d(64), bottom = d(18)).alpha(if (passed) 0.55f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(d(6))) {
        Text(sched.arabic(i), style = serif(sp(34), C.gold, FontWeight.Normal), maxLines = 1)
        Text(sched.label(i), style = serif(sp(36), if (highlight) C.goldLight else C.cream), maxLines = 1)
        Spacer(Modifier.weight(1f))
        Text("AZAN", style = hdr)
        Text("${fmt12(sched.azan[i])} ${ampm(sched.azan[i])}", style = time, maxLines = 1)
        Text("IQAMAH", style = hdr)
        // Sunrise has no Iqamah, so a dash is shown instead of a time.
        Text(if (i == SUNRISE) "—" else "${fmt12(sched.iq[i])} ${ampm(sched.iq[i])}", style = time, maxLines = 1)
    }
}

// The sun's path from Sunrise to Maghrib, with its place at the current time marked on it.
@Composable
private fun SunArc(state: TvState, modifier: Modifier) {
    // The arc runs from the Sunrise Azan to the entry at index 4; both values are minutes of the
    // day.
    val rise = state.today.azan[SUNRISE]; val set = state.today.azan[4]
    // 0 at Sunrise, 1 at Maghrib; before and after it the sun rests at the ends.
    val frac = ((state.secOfDay / 60f - rise) / (set - rise).coerceAtLeast(1)).coerceIn(0f, 1f)
    Box(modifier.clipCard().padding(horizontal = d(30), vertical = d(12))) {
        Canvas(Modifier.fillMaxSize()) {
            // The ellipse centre sits at 90% of the height; its radii are 40% of the width and 80%
            // of the height, so the half arc nearly fills the card.
            val rx = size.width * 0.4f; val ry = size.height * 0.8f
            val c = Offset(size.width / 2f, size.height * 0.9f)
            // Angles start at three o'clock and grow clockwise, so starting at 180 and sweeping
            // 180 traces the upper half from left to right.
            drawArc(C.gold.copy(alpha = 0.6f), 180f, 180f, false, Offset(c.x - rx, c.y - ry), Size(rx * 2, ry * 2),
                style = Stroke(size.height * 0.02f))
            // The angle π(1 + frac) maps frac 0 to the left end (π), 0.5 to the top (1.5π, where
            // sin is -1 and y goes up), and 1 to the right end (2π).
            val a = Math.PI * (1 + frac)
            val sun = Offset(c.x + (rx * kotlin.math.cos(a)).toFloat(), c.y + (ry * kotlin.math.sin(a)).toFloat())
            // The sun dot's radius is 9% of the canvas height.
            drawCircle(C.goldLight, size.height * 0.09f, sun)
        }
        Text("${state.today.label(SUNRISE)} ${fmt12(rise)} ${ampm(rise)}", Modifier.align(Alignment.BottomStart), style = sans(sp(24), C.muted))
        Text("${state.today.label(4)} ${fmt12(set)} ${ampm(set)}", Modifier.align(Alignment.BottomEnd), style = sans(sp(24), C.muted))
    }
}

// ======================= MAIN LAYOUT ==============================

// Lays out the header, the clock or iqamah panel, the timetable and the ticker.
@Composable
private fun MainLayout(state: TvState, config: MasjidConfig, syncNote: String) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = d(56), vertical = d(30)),
    ) {
        Header(state, config)
        Spacer(Modifier.height(d(22)))

        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(d(34)),
        ) {
            // LEFT: BIG countdown / clock wall OR Iqamah countdown
            Box(Modifier.width(d(720)).fillMaxHeight()) {
                if (state.phase == Phase.IQAMAH) {
                    // Dev.iqStyle overrides the config when set (>= 0); style 2 is the flip panel
                    val effectiveIqStyle = if (Dev.iqStyle >= 0) Dev.iqStyle else config.iqStyle
                    // Any other style value, including 0 or 1, falls back to the standard
                    // ClassicIqamahPanel.
                    if (effectiveIqStyle == 2) IqamahFlipPanel(state)
                    else ClassicIqamahPanel(state)
                } else {
                    // The left column shows the clock and the next-Azan countdown whenever the
                    // phase is not Iqamah. The prayer phase never reaches this point, because
                    // masjidAppContent handles it first.
                    ClockAndNext(state, config)
                }
            }

            // RIGHT: today's times
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The timetable takes all the width left after the fixed 720-wide left column and
                // the 34 gap.
                TimesTable(state)
            }
        }

        Spacer(Modifier.height(d(20)))

        Ticker(config, state, syncNote)
    }
}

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
            // The crescent is placed a little left of centre inside the emblem disc, with a radius
            // of 28% of the disc's side.
            crescent(Offset(size.width * .45f, size.height * .52f), size.minDimension * .28f, C.gold)
        }
        Spacer(Modifier.width(26.d))
        Column(Modifier.weight(1f)) {
            // A blank name falls back to "Masjid", and a long name is cut with an ellipsis on one
            // line.
            Text(
                config.name.ifBlank { "Masjid" }, style = serif(64.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The city and its separator appear only when the city is not blank. Uppercasing with
            // Locale.ENGLISH keeps the result independent of the device locale.
            Text(
                (if (config.city.isNotBlank()) config.city.uppercase(Locale.ENGLISH) + "  •  " else "") +
                        Places.countryName(config.country).uppercase(Locale.ENGLISH),
                style = sans(26.sp, C.muted, FontWeight.Medium).copy(letterSpacing = 4.sp)
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The English locale fixes the weekday and month names whatever the TV's language is
            // set to.
            Text(
                state.now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)),
                style = sans(36.sp, C.cream, FontWeight.Medium)
            )
            // The Hijri line can be turned off by callers; hijriAdjust shifts it by whole days
            // through hijri().
            if (showHijri) Text(
                hijri(state.now.toLocalDate(), config.hijriAdjust), style = serif(32.sp, C.gold, FontWeight.SemiBold)
            )
        }
    }
    // Gold rule
    Row(Modifier.fillMaxWidth().height(14.d), verticalAlignment = Alignment.CenterVertically) {
        // The left rule fades in from transparent toward the ornament; the rule at the other side
        // mirrors it.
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
                val r = size.height * .46f; val co = center.y
                // A diamond centred on the canvas whose half-diagonal is 46% of the canvas height.
                moveTo(sx, co - r); lineTo(sx + r, co); lineTo(sx, co + r); lineTo(sx - r, co); close()
            }
            drawPath(p, C.gold)
            // The outer dots sit 30% of the width either side of centre with a radius of 12% of
            // the height; the inner pair sits at 18%, smaller and at 60% alpha.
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

// Clock card, the Ramadan card when there is one, and the next-azan card with the
// iqamah time and the Jumu'ah line.
@Composable
private fun ClockAndNext(state: TvState, config: MasjidConfig) {
    val now = state.now
    val info = Ramadan.info(now.toLocalDate(), config, state.today)
    // This flag drives every size choice below: the clock is 176 sp outside Ramadan and 120 sp
    // during it, because the extra Ramadan card must fit in the same column.
    val ramadan = info != null

    // During Ramadan an extra card is shown, so the sizes below shrink to fit.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(if (ramadan) d(16) else d(22))
    ) {
        // Big clock card
        Column(
            Modifier.fillMaxWidth().clipCard()
                .padding(horizontal = d(30), vertical = if (ramadan) d(4) else d(14)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(clockText(now), style = sans(sp(if (ramadan) 120 else 176), C.cream, weight = FontWeight.Light),
                    maxLines = 1)
                Spacer(Modifier.width(d(12)))
                Column(Modifier.padding(bottom = if (ramadan) d(18) else d(30))) {
                    // AM/PM is shown only in 12-hour mode. The seconds are always shown,
                    // zero-padded, beside the clock.
                    if (!TimeFmt.use24) Text(if (now.hour < 12) "AM" else "PM", style = sans(sp(if (ramadan) 40 else 50), C.gold, FontWeight.Bold))
                    Text("%02d".format(now.second), style = sans(sp(if (ramadan) 34 else 44), C.muted, FontWeight.Medium))
                }
            }
        }

        // Ramadan card, shown when Ramadan info is available
        if (info != null) RamadanCard(info)

        // Next prayer card
        Column(
            Modifier.fillMaxWidth().weight(1f).goldCard()
                .padding(horizontal = d(36), vertical = if (ramadan) d(8) else d(18)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // During Ramadan the countdown to prayer index 4 is labelled as iftar.
            val iftar = ramadan && state.index == 4 && state.phase == Phase.NORMAL && !state.nextIsTomorrow
            Text(
                if (iftar) "IFTAR \u2013 TIME TO BREAK THE FAST" else "NEXT AZAN",
                style = sans(sp(if (ramadan) 24 else 28), C.gold, FontWeight.Bold).copy(letterSpacing = sp(if (iftar) 3 else 8))
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state.nextAzanLabel, style = serif(sp(if (ramadan) 70 else 92), C.cream), maxLines = 1)
                Spacer(Modifier.width(d(22)))
                Text(state.nextAzanArabic, style = serif(sp(if (ramadan) 50 else 62), C.gold), maxLines = 1)
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(fmt12(state.nextAzanMin), style = sans(sp(if (ramadan) 64 else 84), C.goldLight, FontWeight.SemiBold))
                Spacer(Modifier.width(d(10)))
                Text(ampm(state.nextAzanMin), style = sans(sp(if (ramadan) 30 else 36), C.gold, FontWeight.Bold),
                    modifier = Modifier.padding(bottom = d(10)))
            }
            Spacer(Modifier.height(if (ramadan) d(4) else d(8)))
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(Color(0x33000000))
                    .border(d(1), C.gold.copy(alpha = 0.5f), RoundedCornerShape(50))
                    .padding(horizontal = d(32), vertical = if (ramadan) d(2) else d(6))
            ) {
                Text("in " + hms(state.secondsToAzan), style = sans(sp(if (ramadan) 40 else 48), C.cream, FontWeight.SemiBold))
            }
            // A negative Iqamah minute means there is none to show, so the line and its spacer are
            // left out.
            if (state.nextIqamahMin >= 0) {
                Spacer(Modifier.height(if (ramadan) d(4) else d(10)))
                Text("Iqamah  ${fmt12(state.nextIqamahMin)} ${ampm(state.nextIqamahMin)}",
                    style = sans(sp(if (ramadan) 30 else 36), C.muted, FontWeight.Medium))
            }
            JumuahLine(state, config, if (ramadan) 26 else 30)
        }
    }
}

// Jumu'ah details under the next-Azan countdown of both layouts - show when this is Friday's Jumu'ah
@Composable
private fun JumuahLine(state: TvState, config: MasjidConfig, size: Int) {
    // All four conditions must hold: today is marked Jumu'ah, the state index is 2, the next Azan
    // is today, and a khutbah time (0 or more) or a non-blank note is set.
    if (state.today.jumuah && state.index == 2 && !state.nextIsTomorrow &&
        (config.jumuahKhutbah >= 0 || config.jumuahNote.isNotBlank())) {
        // listOfNotNull drops the missing part, so the separator appears only when both are set,
        // as in "Khutbah 1:15 PM  •  note".
        val parts = listOfNotNull(
            if (config.jumuahKhutbah >= 0) "Khutbah " + fmt12(config.jumuahKhutbah) + " " + ampm(config.jumuahKhutbah) else null,
            config.jumuahNote.takeIf { it.isNotBlank() }
        )
        Text(parts.joinToString("  •  "), style = sans(sp(size), C.goldLight, FontWeight.Medium),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun RamadanCard(info: RamadanInfo) {
    val shape = RoundedCornerShape(26.dp)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(Color(0x66B8923A), Color(0x33E7C46A))))
            .border(2.dp, C.gold, shape)
            .padding(horizontal = d(18), vertical = d(8)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The day count is appended only when it is above zero.
        Text("RAMADAN KAREEM" + if (info.day > 0) "  \u2022  DAY ${info.day}" else "",
            style = serif(sp(26), C.goldLight).copy(letterSpacing = sp(4)))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The three times appear left to right as suhoor end, iftar and taraweeh, spread
            // evenly.
            RamadanItem("SUHOOR ENDS", info.suhoorMin)
            RamadanItem("IFTAR", info.iftarMin)
            RamadanItem("TARAWEEH", info.taraweehMin)
        }
    }
}

@Composable
private fun RamadanItem(label: String, min: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = sans(sp(19), C.gold, FontWeight.Bold)
            .copy(letterSpacing = sp(2)))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmt12(min), style = sans(sp(38), C.cream, FontWeight.SemiBold))
            Spacer(Modifier.width(d(4)))
            Text(ampm(min), style = sans(sp(18), C.gold, FontWeight.Bold),
                modifier = Modifier.padding(bottom = d(6)))
        }
    }
}

// Iqamah countdown panel, shown once the azan has been called.
@Composable
private fun ClassicIqamahPanel(state: TvState) {
    // The glow pulses from 0.35 to 0.9 over 1.8 s and back. It is passed on as a State so drawGlow
    // reads its value while drawing.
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
            // The share of the Iqamah window still left: 300 s of a 600 s window gives 0.5, a half
            // ring. The window is at least 1, and the result is clamped to 0..1.
            val frac = (state.secondsToIqamah.toFloat() /
                    state.iqamahWindowSec.coerceAtLeast(1)).coerceIn(0f, 1f)
            Canvas(Modifier.fillMaxSize()) { drawGlow(frac, glow, this) }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("IQAMAH IN", style = sans(sp(30), C.gold, FontWeight.Bold)
                    .copy(letterSpacing = sp(5)))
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

@Composable
fun IqamahPanel(state: TvState, modifier: Modifier = Modifier) {
    // Share of the Iqamah wait still left, as the other Iqamah panels draw it: 300 s left of a
    // 600 s window gives 0.5. The window is at least 1, and the clamp keeps the arc between empty
    // and full.
    val fraction = (state.secondsToIqamah.toFloat() / state.iqamahWindowSec.coerceAtLeast(1)).coerceIn(0f, 1f)
    // animate the sweep so it glides instead of ticking
    val anim = remember(state.nextIqamahMin * 60) { Animatable(fraction) }
    // Keyed on the current second, so every tick starts a 900 ms linear glide to the new fraction,
    // which ends before the next tick. The remember above is keyed on the Iqamah time, so a new
    // Iqamah restarts the arc from its own value instead of the previous one.
    LaunchedEffect(state.secOfDay, state.nextIqamahMin * 60) {
        anim.animateTo(fraction, tween(900, easing = LinearEasing))
    }
    // Reading the animated value here recomposes the panel as the sweep moves.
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
        Canvas(Modifier.size(300.dp)) {
            // The stroke is 4.5% of the side. The inset of 8 px plus a full stroke keeps the
            // half-stroke that spreads outward from the path inside the canvas with room to spare.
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
                hms(state.secondsToIqamah),
                style = serif(sp(74), C.green, FontWeight.ExtraBold).copy(letterSpacing = sp(1)),
            )
            Text(state.nextAzanLabel, style = sans(sp(19), C.creamSoft, FontWeight.SemiBold))
            Spacer(Modifier.height(14.dp))
            // The pill's padding is multiplied by S, so it grows with the layout scale, while the
            // canvas and the card border use plain dp.
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.16f))
                    .border(1.dp, C.gold, CircleShape)
                    .padding(horizontal = (18 * S).dp, vertical = (7 * S).dp),
            ) {
                // The label is uppercased with the default locale and prefixed by a star
                // character.
                Text(
                    "\u2605 ${state.nextAzanLabel.uppercase()}",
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
            // The header weights 1.5 : 1 : 1 match the row cells below, so the columns line up.
            val hdr = sans(sp(26), C.gold, FontWeight.Bold).copy(letterSpacing = sp(5))
            Text("PRAYER", style = hdr, modifier = Modifier.weight(1.5f))
            Text("AZAN", style = hdr, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            Text("IQAMAH", style = hdr, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
        }
        Box(Modifier.fillMaxWidth().height(d(2)).background(goldBrush))
        Spacer(Modifier.height(d(10)))

        // The six rows share the height equally with an 8 gap between them.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(d(8))) {
            for (i in 0..5) {
                // The same passed rule as ArchTile: only in the normal phase, once the Azan second
                // has been reached, and never for the highlighted row.
                val passed = state.phase == Phase.NORMAL && state.today.azan[i] * 60 <= state.secOfDay &&
                    state.highlightRow != i
                // The highlighted row is passed as active during Iqamah and as next during the
                // normal phase. In any other phase neither flag is set.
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

// One row of the prayer-time table: label, Arabic name, azan and iqama cells,
// highlighted when active or next, with a "NEXT" badge on the next prayer.
@Composable private fun TimeRow(sched: DaySched, i: Int, active: Boolean, next: Boolean, past: Boolean, modifier: Modifier) {
    // Either flag gives the gold background and border; only next adds the NEXT badge.
    val highlight = active || next
    val shape = RoundedCornerShape(d(20))
    val rowBg = if (highlight) Modifier
        .background(Brush.horizontalGradient(listOf(C.gold.copy(0.34f), C.gold.copy(0.10f))), shape)
        .border(d(2), C.gold, shape)
    else Modifier.background(Color(0x1AFFFFFF), shape)
    // Alpha is applied after the background and padding, so a past row, fill included, drops to
    // 55%.
    Row(modifier.fillMaxWidth().then(rowBg).padding(horizontal = d(26)).alpha(if (past) 0.55f else 1f),
        verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1.5f), verticalAlignment = Alignment.CenterVertically) {
            Text(sched.label(i), maxLines = 1, style = serif(sp(46), if (highlight) C.goldLight else C.cream))
            Spacer(Modifier.width(d(18)))
            Text(sched.arabic(i), maxLines = 1, style = serif(sp(34), C.gold, FontWeight.Normal))
            if (next) { Spacer(Modifier.width(d(14)))
                Box(Modifier.clip(RoundedCornerShape(50)).background(C.gold).padding(horizontal = d(14), vertical = d(2))) {
                    Text("NEXT", style = sans(sp(20), C.green1, FontWeight.Bold).copy(letterSpacing = sp(2))) } }
        }
        // Azan and Iqamah cells share the highlight colour with the label.
        TimeCell(sched.azan[i], Modifier.weight(1f), highlight)
        // Sunrise shows a dash instead of an iqama time
        if (i == SUNRISE) Text("—", Modifier.weight(1f), style = sans(sp(44), C.muted), textAlign = TextAlign.Center)
        else TimeCell(sched.iq[i], Modifier.weight(1f), highlight)
    }
}

/**
 * Formats a millisecond timestamp as an English weekday, month name, day and year.
 */
private val Long.todayStr: String get() = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.ENGLISH).format(Date(this))
/**
 * Pairs each of the five prayer names with its uppercase form.
 */
private val caps = listOf("Fajr" to "FAJR", "Dhuhr" to "DHUHR", "Asr" to "ASR", "Maghrib" to "MAGHRIB", "Isha" to "ISHA")

/**
 * Adds focusability and a graphics layer whose scale is fixed at 1.
 */
private fun focusableModifier(bg: Color) =
    Modifier.focusable().graphicsLayer { scaleX = 1f; scaleY = 1f }

@Composable
private fun RamadanBar(modifier: Modifier, start: String, suhoor: String, iftar: String) {
    // The fill colour handed to neonGlass, which draws it at 85% alpha.
    val darkGreen = Color(0xFF0C2010)
    var visible by remember { mutableStateOf(true) }
    // Toggles visibility every 600,000 ms (ten minutes). The fade below takes 800 ms, so the
    // content shows for ten minutes and is hidden for the next ten.
    LaunchedEffect(Unit) {
        while (true) { delay(600_000L); visible = !visible }
    }
    val flashAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(800),
        label = "RamadanFlash"
    )
    // graphicsLayer comes after neonGlass in the chain, so only the inner row fades; the glass
    // strip and its border stay drawn. A radius of 0 gives square corners.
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
            // The strings appear in suhoor, iftar, Tarawih order, which is why the caller passes
            // the taraweeh time as start.
            Text("Suhoor $suhoor  ∥  Iftar $iftar  ∥  Tarawih $start", style = sans(sp(19), C.gold, FontWeight.Black))
            Icon(Icons.Rounded.DarkMode, null, tint = C.gold, modifier = Modifier.size(d(11)))
            Icon(Icons.Rounded.Nightlight, null, tint = C.green, modifier = Modifier.size(d(11)))
        }
    }
}

@Composable
private fun TimeCell(min: Int, modifier: Modifier, hl: Boolean) {
    // Bottom alignment plus the 9 bottom padding sets the small AM/PM on the baseline area of the
    // large time.
    Row(modifier, verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center) {
        Text(fmt12(min), style = sans(sp(54), if (hl) C.goldLight else C.cream, FontWeight.SemiBold))
        Spacer(Modifier.width(d(6)))
        Text(ampm(min), style = sans(sp(24), C.gold, FontWeight.Bold), modifier = Modifier.padding(bottom = d(9)))
    }
}

@Composable
fun Ticker(cfg: MasjidConfig, st: TvState, syncNote: String, heightDp: Int = 86) {
    val today = st.now.toLocalDate()
    // Keyed on the config and the date, so the notices are rebuilt once a day or when the config
    // changes, not every second.
    val notices = remember(cfg, today) {
        updateNotice(cfg) + tableWarning(cfg, today) + eventLines(cfg, today) + cfg.announcements
    }
    // Notices come first and reminders after, so notices.size splits the two kinds for the badge.
    val items = remember(notices) { notices + REMINDERS }.let { if (it.isEmpty()) REMINDERS else it }
    var idx by remember { mutableStateOf(0) }
    // Rotate to the next message every 14 seconds.
    LaunchedEffect(items) {
        // The 14 s timer restarts when the list changes, but idx keeps its old value, which can be
        // past the end of a shorter list until the next wrap.
        while (true) { delay(14000); idx = (idx + 1) % items.size }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(d(heightDp))
            .clipCard()
            .padding(horizontal = d(30)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.clip(RoundedCornerShape(50)).background(C.gold)
                .padding(horizontal = d(22), vertical = d(6))
        ) { Text(if (idx < notices.size) "NOTICE" else "REMINDER", style = sans(sp(22), C.green1, FontWeight.Bold).copy(letterSpacing = sp(3))) }
        Spacer(Modifier.width(d(24)))
        Crossfade(
            targetState = items[idx.coerceIn(0, items.size - 1)],
            modifier = Modifier.weight(1f),
            animationSpec = tween(700), label = "tick"
        ) { msg ->
            Text(msg, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = sans(sp(26), C.ink))
        }
        // The sync note and its spacer appear only when the note is not empty.
        if (syncNote.isNotEmpty()) {
            Spacer(Modifier.width(d(18)))
            Text(syncNote, style = sans(sp(20), C.muted))
        }
    }
}

fun updateNotice(cfg: MasjidConfig): List<String> {
    // The update notice appears only when latestAppCode is above 3.
    return if (cfg.latestAppCode > 3)
        listOf("A new version of Masjid TV (${cfg.latestAppName}) is available. Press OK, then choose “App update”.")
    else emptyList()
}

fun tableWarning(cfg: MasjidConfig, today: LocalDate): List<String> {
    // No end date, or one that LocalDate.parse cannot read as an ISO date, gives no warning.
    val end = cfg.tableEnd ?: return emptyList()
    val d = runCatching { LocalDate.parse(end) }.getOrNull() ?: return emptyList()
    val days = ChronoUnit.DAYS.between(today, d)
    // Negative days means the table has ended, 0 means it ends today, 1 to 14 means a countdown
    // with the date (10 days gives "ends in 10 day(s)"), and anything further gives nothing.
    return when {
        days < 0 -> listOf("The masjid timetable has ended – automatic times are being used. Connect the TV to the internet and press Sync to update.")
        days == 0L -> listOf("The masjid timetable ends today. Connect the TV to the internet and press Sync to update.")
        days <= 14 -> listOf("The masjid timetable ends in $days day(s) (${d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))}). Connect the TV to the internet and press Sync to update.")
        else -> emptyList()
    }
}

/** Event lines from today up to 7 days ahead, sorted by date and time. */
fun eventLines(cfg: MasjidConfig, today: LocalDate): List<String> {
  return cfg.events.mapNotNull { ev ->
    val d = runCatching { LocalDate.parse(ev.date) }.getOrNull() ?: return@mapNotNull null
    val days = ChronoUnit.DAYS.between(today, d)
    // Only events from today through 7 days ahead are kept, both ends inclusive.
    if (days < 0 || days > 7) return@mapNotNull null
    val whenLabel = when {
      days == 0L -> "Today"
      days == 1L -> "Tomorrow"
      else -> d.format(DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH))
    }
    val time = if (ev.time >= 0) " ${fmt12(ev.time)} ${ampm(ev.time)}" else ""
    // sort key: date string followed by zero-padded minutes
    val key = ev.date + "%05d".format(if (ev.time >= 0) ev.time else 0)
    key to "$whenLabel$time  –  ${ev.name}"
  }.sortedBy { it.first }.map { it.second }
}

@Composable
fun PrayerScreen(st: TvState, cfg: MasjidConfig) {
  // Local animation clock in seconds, updated about every 33 ms
  var anim by remember { mutableStateOf(0f) }
  LaunchedEffect(Unit) {
    // anim holds seconds since the screen appeared, measured with nanoTime and refreshed about 30
    // times a second; it drives both the scene and the message choice.
    val t0 = System.nanoTime()
    while (true) { anim = (System.nanoTime() - t0) / 1_000_000_000f; delay(33) }
  }
  // Rotating prayer messages under "PRAYER IS IN PROGRESS", one every 8 seconds
  val msgs = listOf(
    "Please keep your phones silent" to "الصلاة قائمة",
    "Straighten the rows and fill the gaps" to "سَوُّوا صُفُوفَكُمْ",
    "Indeed, prayer has been decreed upon the believers at specified times" to "إِنَّ الصَّلَاةَ كَانَتْ عَلَى الْمُؤْمِنِينَ كِتَابًا مَوْقُوتًا",
    "May Allah accept our prayers" to "تَقَبَّلَ اللَّهُ مِنَّا وَمِنكُمْ"
  )
  // Integer division by 8 s, wrapped over four messages: at 20 s, 20 / 8 = 2, so the third message
  // shows, and at 32 s the index wraps to 0.
  val mi = ((anim / 8f).toInt()) % msgs.size

  Box(Modifier.fillMaxSize()) {
    // The animated scene gets the same clock and is drawn under the darkening gradient and the
    // text.
    PrayerScene(anim)
    // darken the top behind the title and messages
    Box(Modifier.fillMaxSize().background(
      Brush.verticalGradient(listOf(Color(0xE6021A13), Color(0x99021A13), Color.Transparent), 0f, 700f)))

    // ── top text ──
    Column(Modifier.fillMaxWidth().padding(top = d(56)), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
      // The crescent sits slightly left of centre with a radius of 34% of the canvas side.
      Canvas(Modifier.size(d(90))) {
        crescent(Offset(size.width * 0.45f, size.height * 0.5f),
            size.minDimension * 0.34f, C.gold)
      }
      Text("PRAYER IS IN PROGRESS", textAlign = TextAlign.Center,
          style = serif(sp(100), C.goldLight).copy(letterSpacing = sp(6)))
      // next azan label and its Arabic name
      Text("${st.nextAzanLabel} • ${st.nextAzanArabic}",
          style = sans(sp(40), C.gold, FontWeight.Medium).copy(letterSpacing = sp(3)))
      Spacer(Modifier.height(d(22)))
      // Crossfade is keyed on the whole pair, and each change fades over 900 ms. The pair is split
      // into English and Arabic lines.
      Crossfade(msgs[mi], animationSpec = tween(900), label = "msg") { (en, ar) ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          Text(en, style = sans(sp(36), C.white, FontWeight.Normal), textAlign = TextAlign.Center,
              lineHeight = sp(50), modifier = Modifier.fillMaxWidth(0.9f))
          Text(ar, style = sans(sp(27), C.gold, FontWeight.Normal), textAlign = TextAlign.Center,
              lineHeight = sp(38), modifier = Modifier.fillMaxWidth(0.9f))
        }
      }
    }

    // ── bottom pill: countdown • masjid name ──
    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = d(28))) {
      Box(Modifier.clip(RoundedCornerShape(50)).background(Color(0x99000000))
          .padding(horizontal = d(34), vertical = d(8))) {
        // The countdown shows how long the prayer screen has left, followed by the masjid name.
        Text("Screen returns in ${hms(st.secondsLeftPrayer)}   •   ${cfg.name}",
            style = sans(sp(28), C.goldLight, FontWeight.Medium))
      }
    }
  }
}

/**
 * Returns the current value of a float state.
 */
private fun readFloat(state: MutableState<Float>) = state.value

/**
 * Writes a float state, which recomposes its readers.
 */
private fun writeFloat(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Clipping comes before the background so the translucent fill keeps the 30 dp rounded corners,
 * and the 1 dp gold border at 35% alpha follows the same shape.
 */
fun Modifier.clipCard(): Modifier {
    val shape = RoundedCornerShape(30.dp)

    return this
        .clip(shape)
        .background(Color(0x66021A13))
        .border(
            width = 1.dp,
            color = C.gold.copy(alpha = 0.35f),
            shape = shape
        )
}

/**
 * Same shape as clipCard, but with a green vertical gradient fill and a 2 dp border that blends
 * three gold tones.
 */
fun Modifier.goldCard(): Modifier {
    val shape = RoundedCornerShape(30.dp)

    return this
        .clip(shape)
        .background(
            Brush.verticalGradient(
                listOf(
                    Color(0x99106B4E),
                    Color(0xCC031F17)
                )
            )
        )
        .border(
            width = 2.dp,
            brush = Brush.linearGradient(
                listOf(
                    C.goldLight,
                    C.goldDark,
                    C.gold
                )
            ),
            shape = shape
        )
}

/**
 * Sets a time state, which recomposes its readers.
 */
private fun setTime(state: MutableState<ZonedDateTime>, value: ZonedDateTime) {
    state.value = value
}

/**
 * Sets a long state through longValue.
 */
private fun setLong(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Returns the current value of a read-only float state.
 */
private fun readFloatState(state: State<Float>) = state.value

/** The ring behind the Iqamah countdown: a faint track, a gold arc for the share still left, and a soft glow. */
private fun drawGlow(frac: Float, glow: State<Float>, drawScope: DrawScope) = with(drawScope) {
    // The stroke is 4% of the side. The inset is half a stroke plus 4 px, so the stroke stays just
    // inside the canvas edge.
    val stroke = size.minDimension * 0.04f
    val inset = stroke / 2f + 4f
    val tl = Offset(inset, inset); val arc = Size(size.width - inset * 2, size.height - inset * 2)
    // The glow's alpha is 0.3 times the pulse value; the value is read here at draw time, so the
    // pulse redraws the ring on each frame.
    drawCircle(Brush.radialGradient(listOf(C.gold.copy(alpha = 0.3f * glow.value), Color.Transparent)), size.minDimension / 2f)
    drawArc(Color(0x33FFFFFF), 0f, 360f, false, tl, arc, style = Stroke(stroke))
    // The arc starts at twelve o'clock (-90) and runs clockwise for 360 × frac degrees, so 0.25
    // covers a quarter of the ring.
    drawArc(goldBrush, -90f, 360f * frac, false, tl, arc, style = Stroke(stroke, cap = StrokeCap.Round))
}

/** Background of the gold-ring IqamahPanel. */
private val panelFill = Brush.verticalGradient(listOf(Color(0x99106B4E), Color(0xCC031F17)))

/** The layout scale that [Scaled] provides. */
private val S: Float @Composable get() = LocalU.current

/** A glass strip in [fill] with a glowing [accent] border, rounded by [radius] and padded by [pad]. */
fun Modifier.neonGlass(fill: Color, accent: Color, pad: Dp, radius: Dp): Modifier {
    // The faint 6 dp border is drawn before the clip and the fill, and the 2 dp bright border on
    // top. The fill at 85% alpha lets the backdrop show through a little.
    val shape = RoundedCornerShape(radius)
    // a wide faint border under a thin bright one reads as a glow
    return this.border(6.dp, accent.copy(alpha = 0.25f), shape).clip(shape)
        .background(fill.copy(alpha = 0.85f)).border(2.dp, accent, shape).padding(pad)
}
