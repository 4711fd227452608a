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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Body of the TV settings screen: navigation and the save / cancel buttons on the left,
 * the selected tab (or the city picker) on the right.
 */
@Composable
private fun tvSettingsBody(
    navLabels: List<String>,
    repo: Repo,
    onDone: () -> Unit,
    selectedTab: MutableIntState,
    prayerOffsets: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
    prayerFixed: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
    afterAzanMinutes: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
    iqamahGapMinutes: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
    notices: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    masjidName: MutableState<String>,
    place: MutableState<Place?>,
    calcMethod: MutableIntState,
    methodIndex: MutableIntState,
    farNorthRule: MutableIntState,
    clockFormat: MutableIntState,
    asrSchool: MutableIntState,
    azanStyle: MutableIntState,
    prayerStyle: MutableIntState,
    prayerStyleAlt: MutableIntState,
    khutbahStyle: MutableIntState,
    fridayNote: MutableState<String>,
    ramadanMode: MutableIntState,
    suhoorEnds: MutableIntState,
    taraweehMinutes: MutableIntState,
    taraweehStyle: MutableIntState,
    hijriDay: MutableIntState,
    mainScreenStyle: MutableIntState,
    iqamahStyle: MutableIntState,
    prayerScreenStyle: MutableIntState,
    prayerScreenMinutes: MutableIntState,
    pickingPlace: MutableState<Boolean>,
    sched: DaySched,
    noticeDraft: MutableState<String>,
    f: Float,
) {
    Box(Modifier.fillMaxSize()) {
        IslamicBackground()
        Row(Modifier.fillMaxSize().padding(d(40)), horizontalArrangement = Arrangement.spacedBy(d(36)), verticalAlignment = Alignment.Top) {
            // left nav
            Column(Modifier.width(d(430)).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(d(14))) {
                Text("TV settings", style = serif(sp(56)))
                Text("Everything is saved on this TV. No internet or web account needed.", style = sans(sp(23), C.muted))
                Spacer(Modifier.height(d(6)))
                // The position in navLabels is the tab number, so the labels must follow the order
                // of the branches below (0 times, 1 iqamah, 2 Friday and Ramadan, 3 display, then
                // notices).
                navLabels.forEachIndexed { i, t ->
                    NavBtn(t, selectedTab.intValue == i) { selectedTab.intValue = i }
                }
                Spacer(Modifier.weight(1f))
                Pill("Save", primary = true) {
                    // Only this button passes the edited state to saveSettings. Cancel below
                    // leaves the repo untouched, so every edit made here is dropped.
                    saveSettings(prayerOffsets, prayerFixed, afterAzanMinutes, iqamahGapMinutes, notices, repo, onDone, masjidName, place, calcMethod, methodIndex, farNorthRule, clockFormat, asrSchool, azanStyle, prayerStyle, prayerStyleAlt, khutbahStyle, fridayNote, ramadanMode, suhoorEnds, taraweehMinutes, taraweehStyle, hijriDay, mainScreenStyle, iqamahStyle, prayerScreenStyle, prayerScreenMinutes)
                }
                // Clears the edits in the repo before closing.
                Pill("Use the web settings again") { repo.clearEdits(); onDone() }
                Pill("Cancel") { onDone() }
            }

            // right panel
            if (pickingPlace.value) {
                // Choosing a city also closes the picker and resets the method to the default for
                // the city's country code. Any method chosen earlier is replaced.
                PlacePicker(place.value, { p -> place.value = p; pickingPlace.value = false; methodIndex.intValue = Methods.defaultFor(p.cc) }, Modifier.weight(1f).fillMaxHeight())
            } else {
                // The content can be taller than the screen, so the panel scrolls.
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(d(12))) {
                    // Any tab number of 4 or more lands on the notices branch.
                    when (selectedTab.intValue) {
                        0 -> {
                            Title("Masjid & Azan times")
                            Field("Masjid name", masjidName.value) { masjidName.value = it }
                            RowSet("City") {
                                val label = place.value?.label() ?: "— choose —"
                                Text(label, style = sans(sp(30), C.goldLight, FontWeight.SemiBold), modifier = Modifier.width(d(560)), maxLines = 1)
                                Pill("Change…", small = true) { pickingPlace.value = true }
                            }
                            RowSet("Azan times") {
                                Choice(listOf("Calculated for my city", "Official times (sync once to get them)"), calcMethod.intValue) { calcMethod.intValue = it }
                            }
                            RowSet("Method") {
                                // "Custom" is appended after the listed methods, so its index
                                // equals Methods.list.size.
                                Choice(Methods.list.map { it.name } + "Custom (kept as is)", methodIndex.intValue) { methodIndex.intValue = it }
                            }
                            RowSet("Far north / south") {
                                Choice(listOf("No special rule", "Angle-based (recommended)", "Middle of the night", "One-seventh of the night"), farNorthRule.intValue) { farNorthRule.intValue = it }
                            }
                            RowSet("Asr") {
                                // asrSchool is stored one higher than the choice index. Shafi'i /
                                // Maliki / Hanbali is stored as 1 and Hanafi as 2.
                                Choice(listOf("Shafi'i / Maliki / Hanbali", "Hanafi"), asrSchool.intValue - 1) { asrSchool.intValue = it + 1 }
                            }
                            Hint("Per prayer: leave “Auto” to use the calculated / official time, or choose “Fixed” to use one clock time every day. “Auto” can be nudged a few minutes.")
                            // Walks indexes 0 to 5 of PRAYER_NAMES, prayerFixed and prayerOffsets,
                            // so each list needs at least six entries.
                            for (i in 0..5) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(PRAYER_NAMES[i], style = serif(sp(34), C.cream), modifier = Modifier.width(d(190)))
                                    // A negative value in prayerFixed marks the prayer as Auto. A
                                    // value of zero or more is the fixed clock time shown by
                                    // TimeStepper.
                                    val isFixed = prayerFixed[i] >= 0
                                    // Receives the current mode so setPrayerMode can switch the
                                    // prayer to the other one.
                                    Pill(if (isFixed) "Fixed" else "Auto", small = true) { setPrayerMode(prayerFixed, i, isFixed, sched) }
                                    Spacer(Modifier.width(d(16)))
                                    if (isFixed) {
                                        TimeStepper(prayerFixed[i]) { prayerFixed[i] = it }
                                    } else {
                                        // The offset is only edited while the prayer is on Auto,
                                        // and it is limited to ±30 minutes.
                                        NumStepper(prayerOffsets[i], unit = "min", min = -30, max = 30) { prayerOffsets[i] = it }
                                    }
                                }
                            }
                        }
                        1 -> {
                            Title("Iqamah gap after Azan")
                            Hint("Example: Asr +15 minutes after Azan, Maghrib +10. The gap stays the same every day.")
                            // Index 1 gets no iqamah row.
                            for (i in listOf(0, 2, 3, 4, 5)) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(PRAYER_NAMES[i], style = serif(sp(34), C.cream), modifier = Modifier.width(d(190)))
                                    // As with prayerFixed, a negative entry means "After Azan".
                                    // Zero or more is a fixed clock time, and in that case
                                    // afterAzanMinutes is not shown.
                                    val isFixed = iqamahGapMinutes[i] >= 0
                                    Pill(if (isFixed) "Fixed time" else "After Azan", small = true) { setIqamahGapMode(iqamahGapMinutes, i, isFixed, sched) }
                                    Spacer(Modifier.width(d(16)))
                                    if (isFixed) {
                                        TimeStepper(iqamahGapMinutes[i]) { iqamahGapMinutes[i] = it }
                                    } else {
                                        // Limited to 0–90 minutes after the Azan.
                                        NumStepper(afterAzanMinutes[i], unit = "min after Azan", min = 0, max = 90) { afterAzanMinutes[i] = it }
                                    }
                                }
                            }
                        }
                        2 -> {
                            Title("Jumu'ah (Friday)")
                            RowSet("Azan") { azanRow(sched, azanStyle) }
                            RowSet("Prayer") { prayerRow(sched, prayerStyle, prayerStyleAlt) }
                            RowSet("Khutbah") { khutbahRow(sched, khutbahStyle) }
                            // The Friday note is cut to 80 characters as it is typed.
                            Field("Note on the Friday screen (e.g. Khutbah in English & Arabic)", fridayNote.value) { fridayNote.value = it.take(80) }
                            Title("Ramadan")
                            RowSet("Ramadan mode") {
                                Choice(listOf("Automatic (Hijri calendar)", "Always on", "Off"), ramadanMode.intValue) { ramadanMode.intValue = it }
                            }
                            RowSet("Suhoor ends") { NumStepper(suhoorEnds.intValue, "min before Fajr", 0, 30) { suhoorEnds.intValue = it } }
                            RowSet("Taraweeh") { taraweehRow(sched, taraweehStyle, taraweehMinutes) }
                            // Shifts the Hijri date by up to two days either way.
                            RowSet("Hijri date") { NumStepper(hijriDay.intValue, unit = "day", min = -2, max = 2) { hijriDay.intValue = it } }
                        }
                        3 -> {
                            Title("Display")
                            RowSet("Main screen") {
                                Choice(listOf("Classic", "Mihrab (dial, arch tiles, sun arc)"), mainScreenStyle.intValue) { mainScreenStyle.intValue = it }
                            }
                            RowSet("Iqamah countdown") {
                                Choice(IQ_STYLE_NAMES, iqamahStyle.intValue) { iqamahStyle.intValue = it }
                            }
                            RowSet("Prayer in progress") {
                                Choice(PRAYER_STYLE_NAMES, prayerScreenStyle.intValue) { prayerScreenStyle.intValue = it }
                            }
                            RowSet("Prayer screen lasts") {
                                // The prayer screen lasts between 1 and 10 minutes.
                                NumStepper(prayerScreenMinutes.intValue, unit = "min", min = 1, max = 10) { prayerScreenMinutes.intValue = it }
                            }
                            RowSet("Clock") {
                                Choice(listOf("12-hour (3:15 PM)", "24-hour (15:15)"), clockFormat.intValue) { clockFormat.intValue = it }
                            }
                        }
                        else -> {
                            Title("Notices on the screen")
                            Hint("These scroll along the bottom of the TV (Eid prayer, Janazah, classes…).")
                            notices.forEachIndexed { i, n ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(n, style = sans(sp(30), C.cream), modifier = Modifier.weight(1f), maxLines = 2)
                                    // Deleting shifts every later notice down by one index. The
                                    // rows are rebuilt from the list when it changes.
                                    Pill("Delete", small = true) { notices.removeAt(i) }
                                }
                            }
                            // The placeholder shows only when the list is empty. The input field
                            // and add button stay visible either way.
                            if (notices.isEmpty()) Text("No notices yet.", style = sans(sp(28), C.muted))
                            // The draft is capped at 200 characters. addNotice receives the draft
                            // holder so it can read the text and update it.
                            Field("New notice", noticeDraft.value) { noticeDraft.value = it.take(200) }
                            Pill("Add notice", primary = true) { addNotice(notices, noticeDraft) }
                        }
                    }
                }
            }
        }
    }
}
