package com.melnotec.masjidtv

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun Ticker(cfg: MasjidConfig, st: TvState, syncNote: String, heightDp: Int = 86) {
    val today = st.now.toLocalDate()
    // Keyed on the date rather than st.now, so the day-based warnings are rebuilt once per day,
    // not on every clock tick.
    val notices = remember(cfg, today) {
        updateNotice(cfg) + tableWarning(cfg, today) + eventLines(cfg, today) + cfg.announcements
    }
    // Notices come first, so any index below notices.size is a notice; the badge relies on this
    // order.
    val items = remember(notices) { notices + REMINDERS }.let { if (it.isEmpty()) REMINDERS else it }
    var idx by remember { mutableStateOf(0) }
    // Rotate to the next message every 14 seconds.
    LaunchedEffect(items) {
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
        // The badge reads NOTICE while idx is inside the leading notices block of items.
        Box(
            Modifier.clip(RoundedCornerShape(50)).background(C.gold)
                .padding(horizontal = d(22), vertical = d(6))
        ) { Text(if (idx < notices.size) "NOTICE" else "REMINDER", style = sans(sp(22), C.green1, FontWeight.Bold).copy(letterSpacing = sp(3))) }
        Spacer(Modifier.width(d(24)))
        // idx is not reset when items changes, so it is clamped here in case the new list is
        // shorter.
        Crossfade(
            targetState = items[idx.coerceIn(0, items.size - 1)],
            modifier = Modifier.weight(1f),
            animationSpec = tween(700), label = "tick"
        ) { msg ->
            Text(msg, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = sans(sp(26), C.ink))
        }
        if (syncNote.isNotEmpty()) {
            Spacer(Modifier.width(d(18)))
            Text(syncNote, style = sans(sp(20), C.muted))
        }
    }
}

fun updateNotice(cfg: MasjidConfig): List<String> {
    return if (cfg.latestAppCode > 3)
        listOf("A new version of Masjid TV (${cfg.latestAppName}) is available. Press OK, then choose “App update”.")
    else emptyList()
}

fun tableWarning(cfg: MasjidConfig, today: LocalDate): List<String> {
    val end = cfg.tableEnd ?: return emptyList()
    // A missing or unparsable end date (LocalDate.parse expects ISO, e.g. 2024-03-10) shows no
    // warning instead of failing.
    val d = runCatching { LocalDate.parse(end) }.getOrNull() ?: return emptyList()
    // Negative once the end date has passed. For example, today 1 Mar and an end date of 10 Mar
    // gives 9, so the warning is shown; 15 gives none.
    val days = ChronoUnit.DAYS.between(today, d)
    return when {
        days < 0 -> listOf("The masjid timetable has ended – automatic times are being used. Connect the TV to the internet and press Sync to update.")
        days == 0L -> listOf("The masjid timetable ends today. Connect the TV to the internet and press Sync to update.")
        days <= 14 -> listOf("The masjid timetable ends in $days day(s) (${d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))}). Connect the TV to the internet and press Sync to update.")
        else -> emptyList()
    }
}
