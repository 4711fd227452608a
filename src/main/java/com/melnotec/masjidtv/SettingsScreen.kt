/*
 * Shows the setup screen: a left column for the masjid name, optional masjid code, sync status and
 * action buttons, and a city picker on the right. Edits live in local Compose state and reach repo
 * only when a button writes them, except the auto-sync toggle, which is saved at once. A sync runs
 * in a coroutine, and its result picks the status message and which of onSynced and onDone fire.
 * Field and Btn are styled helpers that hold no data of their own.
 */
package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    repo: Repo,
    onDone: () -> Unit,
    onSynced: () -> Unit,
    onEditTimes: () -> Unit,
    onPair: () -> Unit,
    onUpdate: () -> Unit
) {
    // Each state is read from repo once, on first composition, and stays as the user's draft until
    // a button stores it back.
    var name by remember { mutableStateOf(repo.localName) }
    // A null result means no city is selected, which the label and the button checks below treat
    // as "none".
    var city by remember { mutableStateOf(Places.find(repo.localCity)) }
    var code by remember { mutableStateOf(repo.code) }
    var msg by remember { mutableStateOf("") }
    var autoSync by remember { mutableStateOf(repo.autoSync) }   // automatic web updates ON/OFF
    // Syncs launched here belong to this screen's composition, so leaving the screen cancels one
    // that is still running.
    val scope = rememberCoroutineScope()

    Scaled {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            IslamicBackground()
            Row(
                Modifier.fillMaxSize().padding(d(60)),
                horizontalArrangement = Arrangement.spacedBy(d(48)),
                verticalAlignment = Alignment.Top
            ) {
                // ---------- Left: branding + controls ----------
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(d(12)),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Masjid TV  •  Setup", style = serif(sp(60)))
                    Text(
                        "Choose your city for automatic Azan times (any country). " +
                            "To control everything from your phone, link this TV with a code.",
                        style = sans(sp(28), C.muted)
                    )

                    // --- Optional web link (not needed if you set the city) ---
                    Field("Masjid name", name, { name = it }, KeyboardCapitalization.Words)
                    // Input is uppercased on every keystroke, so the stored code is always
                    // uppercase.
                    Field("Masjid code (from web admin, optional)", code, { code = it.uppercase() }, KeyboardCapitalization.Characters)

                    Text(
                        "Selected city: ${city?.label() ?: "— none —"}",
                        style = sans(sp(32), if (city == null) C.muted else C.goldLight, FontWeight.SemiBold)
                    )
                    // msg starts empty, so this line appears only after a button has set a
                    // message.
                    if (msg.isNotEmpty()) Text(msg, style = sans(sp(28), C.goldLight))

                    // last sync from web
                    val lastTxt = if (repo.lastSync > 0) {
                        // With the ENGLISH locale, month names and AM/PM stay English whatever the
                        // device language; the time is shown in the device's zone.
                        val f = SimpleDateFormat("d MMM yyyy, h:mm a", Locale.ENGLISH).apply {
                            timeZone = TimeZone.getDefault()
                        }
                        "Last synced with the web: ${f.format(Date(repo.lastSync))}"
                    } else "Not synced with the web yet"
                    Text(lastTxt, style = sans(sp(24), C.muted))

                    // --- Action buttons ---
                    Row(horizontalArrangement = Arrangement.spacedBy(d(20)), verticalAlignment = Alignment.Top) {
                        // Name, city and code are stored before the code is checked, so an empty
                        // code still saves the other edits.
                        Btn("Sync now") {
                            repo.localName = name.trim()
                            // A null city leaves the stored city unchanged rather than clearing
                            // it.
                            city?.let { repo.localCity = it.key }
                            repo.code = code
                            if (repo.code.isEmpty()) msg = "Enter the Masjid code first"
                            else {
                                msg = "Connecting to the internet…"
                                // sync returns null on success; any other value is the error
                                // shown. The let block yields Unit, so the run branch runs only on
                                // success.
                                scope.launch { repo.sync()?.let { e -> msg = "Could not sync: $e" } ?: run { onSynced(); msg = "Synced – the new times are saved on this TV. You can disconnect the internet now." } }
                            }
                        }
                        // The code is not stored here, so the check below looks at the last saved
                        // code and not the field's text.
                        Btn("TV settings: times, Jumu'ah, Ramadan…") {
                            repo.localName = name.trim()
                            city?.let { repo.localCity = it.key }
                            // A code saved earlier is enough to open the times editor even when no
                            // city is chosen.
                            if (city == null && repo.code.isEmpty()) msg = "Please pick a city first" else onEditTimes()
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(d(20)), verticalAlignment = Alignment.Top) {
                        // The toggle writes straight to repo, without waiting for Save & start.
                        Btn(if (autoSync) "Automatic updates: ON" else "Automatic updates: OFF") {
                            autoSync = !autoSync; repo.autoSync = autoSync
                        }
                        Btn("Link with phone code") { onPair() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(d(20)), verticalAlignment = Alignment.Top) {
                        Btn("App update  (v1.1.1)") { onUpdate() }
                    }
                    Text(
                        if (autoSync)
                            "ON: when the TV is online it checks for new times at start-up and every 6 hours. The TV never needs the internet to show times."
                        else
                            "OFF: the TV never uses the internet unless you press Sync now.",
                        style = sans(sp(22), C.muted)
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(d(20)), verticalAlignment = Alignment.Top) {
                        // With a code, sync comes first. On success onSynced and then onDone run;
                        // on failure the error is shown and onDone still runs if a city is chosen.
                        // With no code, a city is needed to continue.
                        Btn("Save & start") {
                            repo.localName = name.trim()
                            city?.let { repo.localCity = it.key }
                            repo.code = code
                            if (repo.code.isNotEmpty()) {
                                msg = "Connecting…"
                                scope.launch { repo.sync()?.let { msg = "Could not sync: $it"; if (city != null) onDone() } ?: run { onSynced(); onDone() } }
                            } else if (city != null) onDone() else msg = "Please pick a city first"
                        }
                    }

                    Text("Press OK on the main screen any time to come back here.", style = sans(sp(22), C.muted))
                }

                // ---------- Right: city picker ----------
                PlacePicker(city, { city = it }, Modifier.width(d(660)).fillMaxHeight())
            }
        }
    }
}

/**
 * Stateless labelled single-line input: the caller owns the value and updates it through onChange.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, caps: KeyboardCapitalization) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, style = sans(sp(24), C.gold, FontWeight.Bold))
        TextField(
            value, onChange, Modifier.fillMaxWidth(),
            textStyle = sans(sp(34), C.cream),
            keyboardOptions = KeyboardOptions(capitalization = caps),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0x55000000), unfocusedContainerColor = Color(0x33000000),
                cursorColor = C.gold,
                focusedIndicatorColor = C.gold, unfocusedIndicatorColor = C.gold.copy(alpha = 0.4f)
            )
        )
    }
}

/**
 * Pill-shaped button that lightens and gains a white border while focused, so the D-pad selection
 * is visible on a TV.
 */
@Composable
private fun Btn(text: String, onClick: () -> Unit) {
    // Focus is local to each button, so only the focused one is highlighted.
    var focused by remember { mutableStateOf(false) }
    // A value of 50 means 50 percent of the shorter side, which gives fully round ends.
    val shape = RoundedCornerShape(50)
    // onFocusChanged comes before clickable, so it reports the focus of the clickable's own focus
    // target; moved after it, it would no longer see that focus.
    Box(
        Modifier
            .clip(shape)
            .background(if (focused) C.goldLight else C.gold)
            .border(if (focused) d(4) else d(0), Color.White, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = d(44), vertical = d(16)),
        contentAlignment = Alignment.Center
    ) { Text(text, style = sans(sp(32), C.green1, FontWeight.Bold)) }
}
