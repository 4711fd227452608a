package com.melnotec.masjidtv

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import java.util.Locale

import kotlinx.coroutines.delay

/** Event lines from today up to 7 days ahead, sorted by date and time. */
fun eventLines(cfg: MasjidConfig, today: LocalDate): List<String> {
  return cfg.events.mapNotNull { ev ->
    val d = runCatching { LocalDate.parse(ev.date) }.getOrNull() ?: return@mapNotNull null
    val days = ChronoUnit.DAYS.between(today, d)
    // Both ends are inclusive, which covers eight calendar days, from today to today plus 7. Past
    // events are dropped.
    if (days < 0 || days > 7) return@mapNotNull null
    val whenLabel = when {
      days == 0L -> "Today"
      days == 1L -> "Tomorrow"
      else -> d.format(DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH))
    }
    // A negative time means the event has no time, so no time text is shown.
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
    val t0 = System.nanoTime()
    // The time is measured from when this effect started, not from wall-clock time. The 33 ms
    // delay gives roughly 30 updates per second. The loop stops when the coroutine is cancelled as
    // the screen leaves composition.
    while (true) { anim = (System.nanoTime() - t0) / 1_000_000_000f; delay(33) }
  }
  // Rotating prayer messages under "PRAYER IS IN PROGRESS", one every 8 seconds
  val msgs = listOf(
    "Please keep your phones silent" to "الصلاة قائمة",
    "Straighten the rows and fill the gaps" to "سَوُّوا صُفُوفَكُمْ",
    "Indeed, prayer has been decreed upon the believers at specified times" to "إِنَّ الصَّلَاةَ كَانَتْ عَلَى الْمُؤْمِنِينَ كِتَابًا مَوْقُوتًا",
    "May Allah accept our prayers" to "تَقَبَّلَ اللَّهُ مِنَّا وَمِنكُمْ"
  )
  // The index advances once every 8 seconds and wraps around the list. For example, at anim = 20
  // it is (20 / 8) % 4 = 2.
  val mi = ((anim / 8f).toInt()) % msgs.size

  Box(Modifier.fillMaxSize()) {
    // The scene is drawn first, so the gradient and text layers sit on top of it.
    PrayerScene(anim)
    // darken the top behind the title and messages
    Box(Modifier.fillMaxSize().background(
      Brush.verticalGradient(listOf(Color(0xE6021A13), Color(0x99021A13), Color.Transparent), 0f, 700f)))

    // ── top text ──
    Column(Modifier.fillMaxWidth().padding(top = d(56)), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
      Canvas(Modifier.size(d(90))) {
        crescent(this, Offset(size.width * 0.45f, size.height * 0.5f),
            size.minDimension * 0.34f, C.gold)
      }
      Text("PRAYER IS IN PROGRESS", textAlign = TextAlign.Center,
          style = serif(sp(100), C.goldLight).copy(letterSpacing = sp(6)))
      // next azan label and its Arabic name
      Text("${st.nextAzanLabel} • ${st.nextAzanArabic}",
          style = sans(sp(40), C.gold, FontWeight.Medium).copy(letterSpacing = sp(3)))
      Spacer(Modifier.height(d(22)))
      // The fade runs only when the selected pair changes, and each fade lasts 900 ms.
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
      // A 50 percent corner radius makes both ends fully round.
      Box(Modifier.clip(RoundedCornerShape(50)).background(Color(0x99000000))
          .padding(horizontal = d(34), vertical = d(8))) {
        Text("Screen returns in ${hms(st.secondsLeftPrayer)}   •   ${cfg.name}",
            style = sans(sp(28), C.goldLight, FontWeight.Medium))
      }
    }
  }
}
