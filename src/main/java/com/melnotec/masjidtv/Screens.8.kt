package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

// One row of the prayer-time table: label, Arabic name, azan and iqama cells,
// highlighted when active or next, with a "NEXT" badge on the next prayer.
@Composable private fun TimeRow(sched: DaySched, i: Int, active: Boolean, next: Boolean, past: Boolean, modifier: Modifier) {
    // Both the active and next rows get the gold gradient, but only the next row gets the badge.
    val highlight = active || next
    val shape = RoundedCornerShape(d(20))
    val rowBg = if (highlight) Modifier
        .background(Brush.horizontalGradient(listOf(C.gold.copy(0.34f), C.gold.copy(0.10f))), shape)
        .border(d(2), C.gold, shape)
    else Modifier.background(Color(0x1AFFFFFF), shape)
    // Background and border come before padding, so they span the full row; alpha comes last and
    // dims the background too, leaving past rows at 55% opacity.
    Row(modifier.fillMaxWidth().then(rowBg).padding(horizontal = d(26)).alpha(if (past) 0.55f else 1f),
        verticalAlignment = Alignment.CenterVertically) {
        // Weights 1.5 : 1 : 1 give the name column 1.5/3.5 ≈ 43% of the width and each time cell
        // about 29%.
        Row(Modifier.weight(1.5f), verticalAlignment = Alignment.CenterVertically) {
            Text(sched.label(i), maxLines = 1, style = serif(sp(46), if (highlight) C.goldLight else C.cream))
            Spacer(Modifier.width(d(18)))
            Text(sched.arabic(i), maxLines = 1, style = serif(sp(34), C.gold, FontWeight.Normal))
            if (next) { Spacer(Modifier.width(d(14)))
                // RoundedCornerShape(50) is a percentage, so the badge is a pill.
                Box(Modifier.clip(RoundedCornerShape(50)).background(C.gold).padding(horizontal = d(14), vertical = d(2))) {
                    Text("NEXT", style = sans(sp(20), C.green1, FontWeight.Bold).copy(letterSpacing = sp(2))) } }
        }
        TimeCell(sched.azan[i], Modifier.weight(1f), highlight)
        // Index 1 shows a dash instead of an iqama time
        if (i == 1) Text("—", Modifier.weight(1f), style = sans(sp(44), C.muted), textAlign = TextAlign.Center)
        else TimeCell(sched.iq[i], Modifier.weight(1f), highlight)
    }
}
