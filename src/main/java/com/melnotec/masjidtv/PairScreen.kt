/*
 * Shows the screen that links this TV to a masjid account: it asks the repo for a pairing code and
 * a secret, shows the code in six tiles, and polls the repo every three seconds until the TV is
 * linked or the code runs out. The polling runs in one effect keyed on the round counter; bumping
 * that counter from a button, an expiry or the timeout restarts the effect with a fresh code. Once
 * linked, the code is saved on the repo and synced before onLinked runs, and the manual button
 * hands control to onManual.
 */
package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay

@Composable fun PairScreen(repo: Repo, onLinked: () -> Unit, onManual: () -> Unit) {
    // The pin stays empty until pairStart returns, so the tiles show placeholder dots in the
    // meantime.
    var pin by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Getting a code\u2026") }
    var error by remember { mutableStateOf(false) }
    var round by remember { mutableIntStateOf(0) }                  // bump to get a fresh code

    // One polling loop per code, keyed on `round` – a new code restarts the whole thing, so an
    // expiry/failure on round N can never overwrite round N+1's loop.
    LaunchedEffect(round) {
        // Clearing the pin, the error and the status first means a restarted round never shows the
        // previous code or error while the new request is running.
        pin = ""; error = false; status = "Getting a code\u2026"
        val start = repo.pairStart()
        // Nothing bumps round on this path, so the screen stays in the error state until the user
        // presses New code.
        if (start == null) { error = true; status = "No internet connection. Connect this TV to the internet, then press \u201cNew code\u201d."; return@LaunchedEffect }
        pin = start.first; status = "Waiting for you to enter this code on your phone\u2026"
        // The secret is used only for polling and is never shown on screen.
        val secret = start.second
        var elapsed = 0
        // With 3-second steps, the loop runs 297 times: after the 296th poll elapsed is 888, which
        // is still under 890, so one more poll brings it to 891. That is about 14.85 minutes in
        // all.
        while (elapsed < 890) {
            // Waiting before each poll means the first poll comes 3 seconds after the code
            // appears. The delay is also where a change of round cancels this loop.
            delay(3000); elapsed += 3
            val state = repo.pairPoll(secret)
            // Whatever follows the prefix becomes the stored code; for example, "linked:ABC"
            // stores "ABC".
            if (state.startsWith("linked:")) {
                status = "Linked! Downloading your masjid\u2019s times\u2026"
                // The code is stored before sync, and onLinked is called only after sync returns, so
                // leaving this screen waits for the download.
                repo.code = state.removePrefix("linked:"); repo.sync(); onLinked(); return@LaunchedEffect
            }
            // An expired code starts a new round. Any state other than linked or expired just
            // keeps the loop polling.
            if (state == "expired") { round++; return@LaunchedEffect }
        }
        round++   // ~15 min passed without it being linked – get a fresh code
    }

    Scaled { s -> Box(Modifier.fillMaxSize()) {
        IslamicBackground(glow = 1.4f)
        Column(Modifier.fillMaxSize().padding(horizontal = d(90), vertical = d(60)), verticalArrangement = Arrangement.spacedBy(d(18))) {
            Text("Link this TV to your masjid", style = serif(sp(66)))
            Text("Nothing to type on the remote \u2013 use your phone:", style = sans(sp(32), C.muted))
            Spacer(Modifier.height(d(6)))
            Row(horizontalArrangement = Arrangement.spacedBy(d(70)), verticalAlignment = Alignment.Top) {
                Column(Modifier.width(d(900)), verticalArrangement = Arrangement.spacedBy(d(22))) {
                    Step("1", "On your phone open  tvlink.example  and sign in (or create a free account).")
                    Step("2", "Open your masjid and tap  \u201cAdd a TV\u201d.")
                    Step("3", "Type the 6-digit code shown here. That\u2019s it!")
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("YOUR CODE", style = sans(sp(26), C.gold, FontWeight.Bold).copy(letterSpacing = sp(8)))
                    Spacer(Modifier.height(d(10))); Row(horizontalArrangement = Arrangement.spacedBy(d(12)), verticalAlignment = Alignment.CenterVertically) {
                        // padEnd fills the empty positions with bullets, so shown always has at
                        // least six characters. A pin longer than six characters has only its
                        // first six shown.
                        val shown = pin.padEnd(6, '\u2022')
                        repeat(6) { i ->
                            if (i == 3) Spacer(Modifier.width(d(18)))
                            Box(Modifier.size(d(92), d(128)).clip(RoundedCornerShape(50, 50, 12, 12))
                                .background(Brush.verticalGradient(listOf(C.goldLight, C.gold, C.goldDark))),
                                contentAlignment = Alignment.Center) { Text(shown[i].toString(), style = serif(sp(80), C.green1)) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(d(6)))
            // The status text takes the error tint only while error is true.
            Text(status, style = sans(sp(30), if (error) Color(0xFFFFB4A2) else C.goldLight, FontWeight.Medium), textAlign = TextAlign.Start)
            // The weighted spacer pushes the buttons and the footer text to the bottom of the
            // column.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(d(20)), verticalAlignment = Alignment.Top) {
                // Bumping round cancels the running loop wherever it is suspended and starts a new
                // one.
                Pill("New code", primary = true) { round++ }
                Pill("Set up without internet / enter a code by hand") { onManual() }
            }
            Text("After the TV is linked it keeps working without the internet. You only connect it again to download new times.",
                style = sans(sp(24), C.muted))
        }
    } }
}

/**
 * Draws a round numbered badge beside one line of instruction text.
 */
@Composable private fun Step(n: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(d(22)), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(d(62)).clip(RoundedCornerShape(50)).background(C.gold), contentAlignment = Alignment.Center) {
            Text(n, style = serif(sp(36), C.green1))
        }
        Text(text, style = sans(sp(32), C.cream))
    }
}

/**
 * A button with a rounded pill shape whose fill and border follow its focus state, so the remote's
 * current selection is visible. onFocusChanged comes before clickable in the chain so it sees the
 * focus of the clickable's focus target.
 */
@Composable private fun Pill(text: String, primary: Boolean = false, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(50)
    // Primary pills are gold and lighten when focused; other pills are translucent white and get
    // brighter when focused.
    val bg = when {
        primary && focused -> C.goldLight
        primary -> C.gold
        focused -> Color(0x66FFFFFF)
        else -> Color(0x33FFFFFF)
    }
    Box(
        Modifier.clip(shape).background(bg)
            .border(if (focused) d(4) else d(1), if (focused) Color.White else C.gold.copy(alpha = 0.5f), shape)
            .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
            .padding(horizontal = d(40), vertical = d(14)),
        contentAlignment = Alignment.Center
    ) { Text(text, style = sans(sp(28), if (primary) C.green1 else C.cream, FontWeight.Bold)) }
}
