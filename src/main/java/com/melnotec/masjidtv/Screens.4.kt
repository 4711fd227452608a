package com.melnotec.masjidtv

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// Clock card, the Ramadan card when there is one, and the next-azan card with the
// iqamah time and the Jumu'ah line.
@Composable
private fun ClockAndNext(state: TvState, config: MasjidConfig) {
    val now = state.now
    val info = Ramadan.info(now.toLocalDate(), config, state.today)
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
                    // AM/PM shows only in 12-hour mode. Hour 0 reads AM and hour 12 reads PM.
                    if (!TimeFmt.use24) Text(if (now.hour < 12) "AM" else "PM", style = sans(sp(if (ramadan) 40 else 50), C.gold, FontWeight.Bold))
                    // Zero-padded to two digits, so second 7 shows as "07" and the width stays
                    // steady.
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
            // The iftar label is much longer than "NEXT AZAN", so its letter spacing drops from 8
            // to 3 to keep it on the card.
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
                // Time and suffix are separate Texts so the suffix can be smaller and
                // bottom-aligned.
                Text(fmt12(state.nextAzanMin), style = sans(sp(if (ramadan) 64 else 84), C.goldLight, FontWeight.SemiBold))
                Spacer(Modifier.width(d(10)))
                Text(ampm(state.nextAzanMin), style = sans(sp(if (ramadan) 30 else 36), C.gold, FontWeight.Bold),
                    modifier = Modifier.padding(bottom = d(10)))
            }
            Spacer(Modifier.height(if (ramadan) d(4) else d(8)))
            // RoundedCornerShape(50) is 50 percent, which gives a pill. 0x33000000 is black at
            // about 20 percent alpha.
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(Color(0x33000000))
                    .border(d(1), C.gold.copy(alpha = 0.5f), RoundedCornerShape(50))
                    .padding(horizontal = d(32), vertical = if (ramadan) d(2) else d(6))
            ) {
                Text("in " + hms(state.secondsToAzan), style = sans(sp(if (ramadan) 40 else 48), C.cream, FontWeight.SemiBold))
            }
            // A negative iqamah minute means none is set, so the line and its spacer are skipped.
            if (state.nextIqamahMin >= 0) {
                Spacer(Modifier.height(if (ramadan) d(4) else d(10)))
                Text("Iqamah  ${fmt12(state.nextIqamahMin)} ${ampm(state.nextIqamahMin)}",
                    style = sans(sp(if (ramadan) 30 else 36), C.muted, FontWeight.Medium))
            }
            // Jumu'ah details - show when this is Friday's Jumu'ah
            if (state.today.jumuah && state.index == 2 && !state.nextIsTomorrow &&
                (config.jumuahKhutbah >= 0 || config.jumuahNote.isNotBlank())) {
                // listOfNotNull drops an unset khutbah (negative) or a blank note, so the joined
                // line never has a stray separator. The check above guarantees at least one part
                // remains.
                val parts = listOfNotNull(
                    if (config.jumuahKhutbah >= 0) "Khutbah " + fmt12(config.jumuahKhutbah) + " " + ampm(config.jumuahKhutbah) else null,
                    config.jumuahNote.takeIf { it.isNotBlank() }
                )
                // Kept to one line with an ellipsis so a long note cannot grow the card and push
                // the layout.
                Text(parts.joinToString("  •  "), style = sans(sp(if (ramadan) 26 else 30), C.goldLight, FontWeight.Medium),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
