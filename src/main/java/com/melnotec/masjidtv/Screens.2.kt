package com.melnotec.masjidtv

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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// ======================= MAIN LAYOUT ==============================

// Lays out the header, the clock or iqamah panel, the timetable and the ticker.
@Composable
private fun MainLayout(state: TvState, config: MasjidConfig, syncNote: String) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = d(56), vertical = d(30)),
    ) {
        Header(state, config)
        Spacer(Modifier.height(d(22)))

        // weight(1f) gives this row all height left after the header, spacers and ticker, which
        // keeps the ticker at the bottom.
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(d(34)),
        ) {
            // LEFT: BIG countdown / clock wall OR Iqamah countdown
            Box(Modifier.width(d(720)).fillMaxHeight()) {
                // During iqamah the countdown takes the clock's place; every other phase shows
                // ClockAndNext.
                if (state.phase == Phase.IQAMAH) {
                    // Dev.iqStyle overrides the config when set (>= 0); style 2 is the flip panel
                    val effectiveIqStyle = if (Dev.iqStyle >= 0) Dev.iqStyle else config.iqStyle
                    // Any other style value, including 0 or 1, falls back to the standard
                    // IqamahPanel.
                    if (effectiveIqStyle == 2) IqamahFlipPanel(state)
                    else IqamahPanel(state)
                } else {
                    ClockAndNext(state, config)
                }
            }

            // RIGHT: today's times
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The left panel has a fixed width, so the table gets whatever width remains.
                TimesTable(state)
            }
        }

        Spacer(Modifier.height(d(20)))

        Ticker(config, state, syncNote)
    }
}
