package com.melnotec.masjidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import kotlinx.coroutines.delay

val REMINDERS = listOf(
    "The first matter the servant will be brought to account for on the Day of Judgement is the prayer.",
    "Straighten your rows and stand shoulder to shoulder; fill the gaps.",
    "Please keep mobile phones silent inside the masjid.",
    "Whoever builds a masjid for Allah, Allah builds for him a house in Paradise.",
    "Prayer is the pillar of the religion.",
)

fun hijri(date: LocalDate, adj: Int): String {
    val h = HijrahDate.from(date.plusDays(adj.toLong()))
    // MONTH_OF_YEAR is 1-based, so subtract 1 to index HIJRI.
    return "${h.get(ChronoField.DAY_OF_MONTH)} ${HIJRI[h.get(ChronoField.MONTH_OF_YEAR) - 1]} ${h.get(ChronoField.YEAR)} AH"
}

/** Minutes-of-day formatted as time (12-hour ⇄ 24-hour per preference). */
fun fmt12(min: Int): String {
    // Double modulo wraps any minute count into 0..1439, including negatives: -30 gives 1410
    // (11:30 PM) and 1500 gives 60 (1:00).
    val m = ((min % 1440) + 1440) % 1440
    val h24 = m / 60; val mi = m % 60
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
    val s = sec.coerceAtLeast(0)
    // 3599 shows "59:59" and 3600 shows "1:00:00".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
}

private val HIJRI = listOf("Muharram","Safar","Rabi' al-Awwal","Rabi' al-Thani","Jumada al-Ula",
    "Jumada al-Akhirah","Rajab","Sha'ban","Ramadan","Shawwal","Dhu al-Qi'dah","Dhu al-Hijjah")

/* ============================ TV APP ============================ */

@Composable
fun MasjidApp(cfg: MasjidConfig, onOpenSettings: () -> Unit, syncNote: String) {
    var now by remember { mutableStateOf(ZonedDateTime.now(cfg.zone).plusSeconds(Dev.offsetSec)) }
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Wake just after each whole second.
    LaunchedEffect(Unit) { while (true) {
        now = ZonedDateTime.now(cfg.zone).plusSeconds(Dev.offsetSec)
        tick = System.currentTimeMillis()
        // Sleeps to the next whole second plus 5 ms: at 1234 ms it waits 1000 - 234 + 5 = 771 ms.
        delay(1000L - (System.currentTimeMillis() % 1000L) + 5L)
    } }
    // Set before building content, because the formatting helpers read this global.
    TimeFmt.use24 = cfg.time24 == 1
    // Re-expresses the remembered instant in the current zone, so a changed cfg.zone takes effect
    // without waiting for the next tick.
    val t = now.withZoneSameInstant(cfg.zone)
    val st = Engine.state(t, cfg)
    Scaled { f -> masjidAppContent(st, cfg, syncNote, f) }
}
