/*
 * Builds the masjid TV settings screen. It loads the stored configuration once, copies each
 * setting into remembered Compose state, and lets the user edit those copies across five tabs.
 * TvSettings creates every holder and passes them all through Scaled into tvSettingsBody. The body
 * draws the left navigation and the right panel for the selected tab, or the place picker while
 * that is open. Edits stay in memory until Save: save then gathers every holder into one
 * JSONObject, hands it to Repo.saveEdits, stores the trimmed name and the city key locally, and
 * calls onClose. Choice, NumStepper and TimeStepper change values through focusable buttons
 * instead of popups.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Restores the saved masjid configuration and keeps the remembered state the settings screen edits.
@Composable
fun TvSettings(repo: Repo, onClose: () -> Unit) {
    // remember has no key, so repo.load() runs once while this composable stays in the tree. Every
    // holder below is seeded from this one snapshot, so changes stored elsewhere while the screen
    // is open are not picked up.
    val config = remember { repo.load() }
    // Today's schedule, computed once in the configured zone. Its Azan and Iqamah minutes seed a
    // prayer's new Fixed time when the user switches away from Auto.
    val sched = remember { Schedule.day(LocalDate.now(config.zone), config) }
    val name = remember { mutableStateOf(config.name) }
    // First looks the place up by a key built as city + "|" + country. If that finds nothing, it
    // falls back to the locally stored city key. The holder can still end up null, which the City
    // row shows as "— choose —".
    val place = remember { mutableStateOf(Places.find(config.city + "|" + config.country) ?: Places.find(repo.localCity)) }
    val pickerOpen = remember { mutableStateOf(false) }
    val azanSrc = remember { mutableIntStateOf(config.azanSource) }
    // Turns the stored angles and Isha minutes back into a list position. The Method choice adds
    // one "Custom (kept as is)" entry after Methods.list, at index Methods.list.size, and save
    // writes no angles for that index.
    val methodIndex = remember { mutableIntStateOf(Methods.indexOf(config.fajrAngle, config.ishaAngle, config.ishaMinutes)) }
    val highLat = remember { mutableIntStateOf(config.highLats) }
    val is24 = remember { mutableIntStateOf(config.time24) }
    val asr = remember { mutableIntStateOf(config.asrFactor) }
    // The lists are spread into snapshot state lists, so element writes such as adjust[i] = x
    // recompose the rows that show them. The Azan tab reads indices 0 through 5 of the adjust and
    // fixed lists.
    val adjust = remember { mutableStateListOf(*config.adjust.toTypedArray()) }
    val fixed = remember { mutableStateListOf(*config.azanFixed.toTypedArray()) }
    val iqOff = remember { mutableStateListOf(*config.iqOffset.toTypedArray()) }
    val iqFix = remember { mutableStateListOf(*config.iqFixed.toTypedArray()) }
    // The Friday times hold -1 for their auto or none mode and otherwise a minute of the day,
    // which is how fixedOrAuto reads them.
    val jAzan = remember { mutableIntStateOf(config.jumuahAzan) }
    val jIqama = remember { mutableIntStateOf(config.jumuahIqamah) }
    val jOffset = remember { mutableIntStateOf(config.jumuahOffset) }
    val jKhutbah = remember { mutableIntStateOf(config.jumuahKhutbah) }
    val jNote = remember { mutableStateOf(config.jumuahNote) }
    // These Ramadan and display settings are plain ints: either a chosen option index or a minute
    // count. save writes each one back under its own key.
    val ramadanModeS = remember { mutableIntStateOf(config.ramadanMode) }
    val imsakOffS = remember { mutableIntStateOf(config.imsakOffset) }
    val taraweehOffS = remember { mutableIntStateOf(config.taraweehOffset) }
    val taraweehFixS = remember { mutableIntStateOf(config.taraweehFixed) }
    val hijriAdjS = remember { mutableIntStateOf(config.hijriAdjust) }
    val layoutSel = remember { mutableIntStateOf(config.layout) }
    val iqStyle = remember { mutableIntStateOf(config.iqStyle) }
    val prayerStyleS = remember { mutableIntStateOf(config.prayerStyle) }
    val prayerMinutesS = remember { mutableIntStateOf(config.prayerMinutes) }
    val notices = remember { mutableStateListOf(*config.announcements.toTypedArray()) }
    // Text of the notice being typed. It is not written by save, and addNotice clears it once the
    // notice is added.
    val noticeDraft = remember { mutableStateOf("") }
    val selectedTab = remember { mutableIntStateOf(0) }
    // The order of these labels must match the when branches in tvSettingsBody: positions 0 to 3
    // have their own branches, and position 4 falls to the else branch that shows Notices.
    val tabs = listOf("Masjid & Azan times", "Iqamah gaps", "Jumu'ah & Ramadan", "Display", "Notices")
    // Every holder is passed by reference, so the body, the controls and save all read and write
    // the same objects remembered above.
    Scaled { s -> tvSettingsBody(tabs, repo, onClose, selectedTab, adjust, fixed, iqOff, iqFix, notices, name, place, azanSrc, methodIndex, highLat, is24, asr, jAzan, jIqama, jOffset, jKhutbah, jNote, ramadanModeS, imsakOffS, taraweehOffS, taraweehFixS, hijriAdjS, layoutSel, iqStyle, prayerStyleS, prayerMinutesS, pickerOpen, sched, noticeDraft, s) }
}

/**
 * Focusable square button used by Choice, NumStepper and TimeStepper. Accent buttons are 74 units
 * wide instead of 60, and all are 60 tall. Focus is tracked in local state: it fills the button
 * gold, turns the label green, and thickens the border from 1 to 3.
 */
@Composable private fun Btn(label: String, accent: Boolean = false, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }; val sh = RoundedCornerShape(d(14))
    Box(Modifier.size(if (accent) d(74) else d(60), d(60)).clip(sh)
        .background(if (focused) C.gold else Color(0x44FFFFFF))
        .border(if (focused) d(3) else d(1), if (focused) C.goldLight else C.gold.copy(alpha = .4f), sh)
        .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick),
        contentAlignment = Alignment.Center) { Text(label, style = sans(sp(30), if (focused) C.green1 else C.cream, FontWeight.Bold)) }
}
/**
 * Full-width tab button in the left column. The selected tint comes from the caller, while focus
 * is tracked locally and only changes the border width and colour.
 */
@Composable
private fun NavBtn(text: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }; val sh = RoundedCornerShape(d(18))
    Box(Modifier.fillMaxWidth().clip(sh).background(if (selected) C.gold.copy(alpha = .32f) else Color(0x22FFFFFF))
        .border(if (focused) d(4) else d(1), if (focused) C.goldLight else C.gold.copy(alpha = .35f), sh)
        .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick).padding(horizontal = d(22), vertical = d(16))) {
        Text(text, style = sans(sp(30), if (selected) C.goldLight else C.cream, FontWeight.SemiBold)) }
}

// ─── Screen ───────────────────────────────────────────────────────────────────

private val iqPresets = intArrayOf(45, 60, 90, 120)
/**
 * Ascending ladder in minutes. step() depends on ascending order to find the next or previous
 * entry.
 */
private val azanPresets = intArrayOf(45, 60, 90, 120)
/**
 * Ascending and without a zero, so step(-1, adjPresets, 1) returns 1, and step(1, adjPresets, -1)
 * returns -1.
 */
private val adjPresets = intArrayOf(-10, -5, -2, -1, 1, 2, 5)
/**
 * Adds a plus only to positive values: 5 gives "+5", 0 stays "0", and -3 keeps its own minus as
 * "-3".
 */
private fun Int.signed() = if (this > 0) "+$this" else "$this"

/**
 * cycleAsr alternates between these two codes: 0 gives 1 and 1 gives 0. Any negative input gives
 * 0.
 */
const val ASR_SHAFII = 0

const val ASR_HANAFI = 1

/**
 * Each Triple holds a display label, a provider key and a one-line description. The keys are all
 * different, but the label "Arabian Peninsula" appears twice, so code that must tell entries apart
 * should go by the key.
 */
private val calendarProviders = arrayOf(
    // Bundled — work offline, no internet:
    Triple("Basic Hijri (offline)", "bundled", "Built-in Umm al-Qura conversion — fully offline."),
    Triple("HijriRead (offline)", "bundledtx", "Data-driven Umm al-Qura calendar with timely 30-Ramadan reports."),
    Triple("Arabian Peninsula", "bundledar", "Dar al-Ifta style: fixed iterative + observation-adjusted months."),
    Triple("Saudi Arabia (official)", "bundledsa", "First-of-month reports verified with the Supreme Court's calendar."),
    Triple("United Arab Emirates", "bundleduae", "Subah calendar: Hijri new month starts 6:00 PM prior evening."),
    Triple("Bangladesh (BHCS)", "bundledbd", "Bundled Hijri Calendar System (BHCSBD)."),
    Triple("Simulator (Ramadan from a date)", "bundledsim", "Concept test — Ramadan starts on a fixed date."),
    Triple("Widgets: Noor Studio", "bundledhab", "Noor Studio's minimalist Hijri card (cards.example) — bundled, reskinned to this app."),
    Triple("Widgets: Al-Qimma", "bundledqim", "The Al-Qimma (lampwright) Hijri apparatus — bundled, reskinned to this app."),
    Triple("Widgets: Hijri calendar", "bundledhcal", "A by-the-book Umm al-Qura calendar grid (Noor Studio's hcal)."),
    Triple("Widgets: u.cal", "bundleducal", "A sliding Hijri-only calendar (tidecal's u.cal)."),
    // Hosted:
    Triple("(Default) Australia", "default", "No-write-access default widget."),
    Triple("Saudi/India/US", "calselect", "Crescent-Corner international calendar."),
    Triple("Bangladesh v2", "bd2", "BHCS version 2."),
    Triple("Saudi Arabia", "sa", "Saudi Arabian official calendar."),
    Triple("UAE", "uae", "United Arab Emirates official calendar."),
    Triple("Arabian Peninsula", "ar", "Arabian Peninsula widget."),
    Triple("United States", "us", "North American calendar widget."),
    Triple("Widgets: Hijri calendar (UK)", "tt", "Top-of-mosque Hijri calendar widget."),
    Triple("UK", "uk", "United Kingdom widget."),
    Triple("TV", "tv", "TV safe-list."),
    Triple("Generic 1", "gen1", "Generic safe-list 1."),
    Triple("Generic 2", "gen2", "Generic safe-list 2."),
    Triple("Generic 3", "gen3", "Generic safe-list 3."),
    Triple("Generic 4", "gen4", "Generic safe-list 4."),
    Triple("Generic 5", "gen5", "Generic safe-list 5."),
)

/**
 * Labels by layout index, from 0 to 2.
 */
private val layoutLabels = arrayOf("Standard", "Digital clock", "With altitude (Khutbah Widget style)")

// ─── Day-part exceptions & effective schedule ─────────────────────────────────


private val jDayName = arrayOf("Fri", "Sat", "Sun", "Mon", "Tue", "Wed", "Thu")

/**
 * Parallel to jDayName by index: Fri maps to -1, Sat to 0, Sun to 1 and so on up to Wed at 4,
 * while Thu maps to -2.
 */
private val jDayOffsetTo = intArrayOf(-1, 0, 1, 2, 3, 4, -2) // value shown as 1st..4th

/**
 * Five names from Fajr to Isha, indexed 0 to 4. The tab rows take their names from PRAYER_NAMES,
 * read at indices up to 5.
 */
private val prayerNames = arrayOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

// ─── Helpers ──────────────────────────────────────────────────────────────────

private fun nameText(state: MutableState<String>): String = state.value

/**
 * Null while no city has been chosen. In that case save writes none of the location keys.
 */
private fun placeOf(state: MutableState<Place?>): Place? = state.value

// ─── Main screen ──────────────────────────────────────────────────────────────

private fun flag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Gives the same text as signed() for every input.
 */
private fun Int.plusSign() = if (this > 0) "+$this" else "$this"

/** -1 custom · cycle Shafi'i → Hanafi. */

private fun cycleAsr(v: Int) = if (v < 0) 0 else (v + 1) % 2

/** ±1 step, snapping into the preset ladder. */
private fun step(cur: Int, presets: IntArray, dir: Int): Int {
    // Moving up returns the first preset above cur, or the last preset when nothing is above it.
    // Moving down mirrors that. With 45, 60, 90, 120: step(50, +1) gives 60, step(120, +1) stays
    // 120, step(50, -1) gives 45, and step(30, -1) gives 45 because nothing is below 30. A dir of
    // 0 counts as down.
    return if (dir > 0) presets.firstOrNull { it > cur } ?: presets.last()
    else presets.lastOrNull { it < cur } ?: presets.first()
}

/**
 * Each of these read helpers returns the holder's current value. save calls them when Save is
 * clicked, so the written values are exactly what the controls show at that moment.
 */
private fun readAzanSource(state: MutableIntState): Int = state.intValue

private fun readMethodIndex(state: MutableIntState): Int = state.intValue

private fun readHighLats(state: MutableIntState): Int = state.intValue

private fun readTime24(state: MutableIntState): Int = state.intValue

private fun readAsr(state: MutableIntState): Int = state.intValue

private fun readJumuahAzan(state: MutableIntState): Int = state.intValue

private fun readJumuahIqamah(state: MutableIntState): Int = state.intValue

private fun readJumuahOffset(state: MutableIntState): Int = state.intValue

private fun readJumuahKhutbah(state: MutableIntState): Int = state.intValue

private fun readJumuahNote(state: MutableState<String>): String = state.value

private fun readRamadanMode(state: MutableIntState): Int = state.intValue

private fun readImsakOffset(state: MutableIntState): Int = state.intValue

private fun readTaraweehOffset(state: MutableIntState): Int = state.intValue

private fun readTaraweehFixed(state: MutableIntState): Int = state.intValue

private fun readHijriAdjust(state: MutableIntState): Int = state.intValue

private fun readLayout(state: MutableIntState): Int = state.intValue

private fun readIqStyle(state: MutableIntState): Int = state.intValue

private fun readPrayerStyle(state: MutableIntState): Int = state.intValue

private fun readPrayerMinutes(state: MutableIntState): Int = state.intValue

private fun readString(state: MutableState<String>): String = state.value

private fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * One Iqamah row: a name, a minus/value/plus group, and two mode chips. "fixed" is drawn as
 * selected when value is 0 or more, and "auto" when it is negative, so exactly one of them is
 * selected. Only the mode chips report focus; the ± chips get empty focus callbacks.
 */
@Composable
private fun iqRow(
    name: String,
    value: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onFixedClick: () -> Unit,
    onAutoClick: () -> Unit,
    onFixedFocus: () -> Unit,
    onAutoFocus: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 96-unit name column keeps the controls of every row aligned.
        Text(name, Modifier.width(96.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.W600)
        Row(
            Modifier.padding(end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlainChip("−", onClick = onMinus, onFocus = {})
            // minLabel gives the signed value with a unit, e.g. 15 becomes "+15 min".
            Text(
                minLabel(value),
                Modifier.width(176.dp),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
            )
            PlainChip("+", onClick = onPlus, onFocus = {})
        }
        PlainChip("fixed", value >= 0, onClick = onFixedClick, onFocus = onFixedFocus)
        Spacer(Modifier.width(6.dp))
        PlainChip("auto", value < 0, onClick = onAutoClick, onFocus = onAutoFocus)
    }
}

/**
 * Same layout as iqRow without the mode chips. A zero adjustment is drawn in faded ink, so
 * non-zero nudges stand out.
 */
@Composable
private fun adjRow(name: String, value: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, Modifier.width(96.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.W600)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PlainChip("−", onClick = onMinus, onFocus = {})
            Text(
                minLabel(value),
                Modifier.width(176.dp),
                color = if (value == 0) C.ink.copy(alpha = 0.4f) else Color.White,
                fontSize = 14.sp,
                maxLines = 1,
            )
            PlainChip("+", onClick = onPlus, onFocus = {})
        }
    }
}

/**
 * Builds one JSONObject of the edited settings and hands it to repo.saveEdits. It then stores the
 * trimmed name and the city key on the repo and calls onDone. Location keys are added only when a
 * place is chosen, and method angles only for an index inside Methods.list. In every other case
 * those keys are simply absent from the object, rather than being written as null.
 */
private fun save(
    adjust: SnapshotStateList<Int>,
    azanFixed: SnapshotStateList<Int>,
    iqOffset: SnapshotStateList<Int>,
    iqFixed: SnapshotStateList<Int>,
    announcements: SnapshotStateList<String>,
    repo: Repo,
    onDone: () -> Unit,
    name: MutableState<String>,
    place: MutableState<Place?>,
    azanSource: MutableIntState,
    methodIndex: MutableIntState,
    highLats: MutableIntState,
    time24: MutableIntState,
    asr: MutableIntState,
    jumuahAzan: MutableIntState,
    jumuahIqamah: MutableIntState,
    jumuahOffset: MutableIntState,
    jumuahKhutbah: MutableIntState,
    jumuahNote: MutableState<String>,
    ramadanMode: MutableIntState,
    imsakOffset: MutableIntState,
    taraweehOffset: MutableIntState,
    taraweehFixed: MutableIntState,
    hijriAdjust: MutableIntState,
    layout: MutableIntState,
    iqStyle: MutableIntState,
    prayerStyle: MutableIntState,
    prayerMinutes: MutableIntState,
) {
    val e = JSONObject()
    // The name is trimmed here and again for localName, so both places store the same text.
    e.put("name", nameText(name).trim())
    // Skipped entirely when no place is chosen, so the object then has no city, cc, lat, lng or
    // tz.
    placeOf(place)?.also {
        e.put("city", it.name); e.put("cc", it.cc)
        e.put("lat", it.lat); e.put("lng", it.lng); e.put("tz", it.tz)
    }
    e.put("azanSource", readAzanSource(azanSource))
    // Index Methods.list.size is the extra Custom entry, and no fajrAngle, ishaAngle or
    // ishaMinutes are written for it. The check also guards the list access on the next line.
    if (readMethodIndex(methodIndex) < Methods.list.size) {
        val m = Methods.list[readMethodIndex(methodIndex)]
        e.put("fajrAngle", m.fajr); e.put("ishaAngle", m.isha); e.put("ishaMinutes", m.ishaMin)
    }
    e.put("highLats", readHighLats(highLats))
    e.put("time24", readTime24(time24))
    e.put("asr", readAsr(asr))
    // toList() copies the snapshot list, so each JSONArray holds the values as they were when Save
    // was pressed.
    e.put("adjust", JSONArray(adjust.toList()))
    e.put("azanFixed", JSONArray(azanFixed.toList()))
    e.put("iqOffset", JSONArray(iqOffset.toList()))
    e.put("iqFixed", JSONArray(iqFixed.toList()))
    e.put("jumuahAzan", readJumuahAzan(jumuahAzan))
    e.put("jumuahIqamah", readJumuahIqamah(jumuahIqamah))
    e.put("jumuahOffset", readJumuahOffset(jumuahOffset))
    e.put("jumuahKhutbah", readJumuahKhutbah(jumuahKhutbah))
    // The Friday note is trimmed, just like the name. Announcements need no trim here because
    // addNotice already trims each one before adding it.
    e.put("jumuahNote", readJumuahNote(jumuahNote).trim())
    e.put("ramadanMode", readRamadanMode(ramadanMode))
    e.put("imsakOffset", readImsakOffset(imsakOffset))
    e.put("taraweehOffset", readTaraweehOffset(taraweehOffset))
    e.put("taraweehFixed", readTaraweehFixed(taraweehFixed))
    e.put("hijriAdjust", readHijriAdjust(hijriAdjust))
    e.put("layout", readLayout(layout))
    e.put("iqStyle", readIqStyle(iqStyle))
    e.put("prayerStyle", readPrayerStyle(prayerStyle))
    e.put("prayerMinutes", readPrayerMinutes(prayerMinutes))
    e.put("announcements", JSONArray(announcements.toList()))
    // saveEdits is called before the local name and city are set and before onDone, so the screen
    // is closed only after every write call has been made.
    repo.saveEdits(e)
    repo.localName = nameText(name).trim()
    // This key is the fallback that TvSettings tries when the config's city|country lookup finds
    // no place.
    placeOf(place)?.also { repo.localCity = it.key }
    onDone()
}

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
    prayerOffsets: SnapshotStateList<Int>,
    prayerFixed: SnapshotStateList<Int>,
    afterAzanMinutes: SnapshotStateList<Int>,
    iqamahFixed: SnapshotStateList<Int>,
    notices: SnapshotStateList<String>,
    masjidName: MutableState<String>,
    place: MutableState<Place?>,
    azanSource: MutableIntState,
    methodIndex: MutableIntState,
    farNorthRule: MutableIntState,
    clockFormat: MutableIntState,
    asrSchool: MutableIntState,
    jumuahAzan: MutableIntState,
    jumuahIqamah: MutableIntState,
    jumuahOffset: MutableIntState,
    jumuahKhutbah: MutableIntState,
    fridayNote: MutableState<String>,
    ramadanMode: MutableIntState,
    imsakOffset: MutableIntState,
    taraweehOffset: MutableIntState,
    taraweehFixed: MutableIntState,
    hijriAdjust: MutableIntState,
    mainScreenStyle: MutableIntState,
    iqamahStyle: MutableIntState,
    prayerScreenStyle: MutableIntState,
    prayerScreenMinutes: MutableIntState,
    pickingPlace: MutableState<Boolean>,
    sched: DaySched,
    noticeDraft: MutableState<String>,
    f: Float,
) {
    // IslamicBackground is drawn first, so the Row of controls is laid over it inside the Box.
    Box(Modifier.fillMaxSize()) {
        IslamicBackground()
        // The left column is fixed at 430 units, and the right panel takes the rest of the width
        // through weight(1f).
        Row(Modifier.fillMaxSize().padding(d(40)), horizontalArrangement = Arrangement.spacedBy(d(36)), verticalAlignment = Alignment.Top) {
            // left nav
            Column(Modifier.width(d(430)).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(d(14))) {
                Text("TV settings", style = serif(sp(56)))
                Text("Everything is saved on this TV. No internet or web account needed.", style = sans(sp(23), C.muted))
                Spacer(Modifier.height(d(6)))
                // Each tab's index is its position in navLabels, and clicking a button only sets
                // selectedTab. The when in the right panel then picks the content.
                navLabels.forEachIndexed { i, t ->
                    NavBtn(t, selectedTab.intValue == i) { selectedTab.intValue = i }
                }
                // The weighted spacer pushes the Save, web settings and Cancel pills to the bottom
                // of the column.
                Spacer(Modifier.weight(1f))
                Pill("Save", primary = true) {
                    // Only this button passes the edited state to save. Cancel below
                    // leaves the repo untouched, so every edit made here is dropped.
                    save(prayerOffsets, prayerFixed, afterAzanMinutes, iqamahFixed, notices, repo, onDone, masjidName, place, azanSource, methodIndex, farNorthRule, clockFormat, asrSchool, jumuahAzan, jumuahIqamah, jumuahOffset, jumuahKhutbah, fridayNote, ramadanMode, imsakOffset, taraweehOffset, taraweehFixed, hijriAdjust, mainScreenStyle, iqamahStyle, prayerScreenStyle, prayerScreenMinutes)
                }
                // Asks the repo to clear its stored edits, then closes. The edits made on this
                // screen are not saved.
                Pill("Use the web settings again") { repo.clearEdits(); onDone() }
                Pill("Cancel") { onDone() }
            }

            // right panel
            if (pickingPlace.value) {
                // Choosing a place closes the picker and resets the method to Methods.defaultFor
                // that place's country code. This replaces any method the user picked earlier on
                // this screen.
                PlacePicker(place.value, { p -> place.value = p; pickingPlace.value = false; methodIndex.intValue = Methods.defaultFor(p.cc) }, Modifier.weight(1f).fillMaxHeight())
            } else {
                // Scrollable, so long tabs fit on the screen. Any selectedTab value other than 0
                // to 3 falls to the Notices branch.
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(d(12))) {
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
                                // Stored as 0 for the calculated times or 1 for the official
                                // times.
                                Choice(listOf("Calculated for my city", "Official times (sync once to get them)"), azanSource.intValue) { azanSource.intValue = it }
                            }
                            RowSet("Method") {
                                Choice(Methods.list.map { it.name } + "Custom (kept as is)", methodIndex.intValue) { methodIndex.intValue = it }
                            }
                            RowSet("Far north / south") {
                                // The rule is stored as its index, from 0 to 3.
                                Choice(listOf("No special rule", "Angle-based (recommended)", "Middle of the night", "One-seventh of the night"), farNorthRule.intValue) { farNorthRule.intValue = it }
                            }
                            RowSet("Asr") {
                                Choice(listOf("Shafi'i / Maliki / Hanbali", "Hanafi"), asrSchool.intValue - 1) { asrSchool.intValue = it + 1 }
                            }
                            Hint("Per prayer: leave “Auto” to use the calculated / official time, or choose “Fixed” to use one clock time every day. “Auto” can be nudged a few minutes.")
                            // Reads indices 0 to 5, so prayerFixed, prayerOffsets and PRAYER_NAMES
                            // each need at least six entries.
                            for (i in 0..5) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(PRAYER_NAMES[i], style = serif(sp(34), C.cream), modifier = Modifier.width(d(190)))
                                    // A fixed entry of 0 or more is a minute of the day, counted
                                    // from midnight. -1 means Auto.
                                    val isFixed = prayerFixed[i] >= 0
                                    // isFixed is the mode before the click: Fixed goes back to -1,
                                    // and Auto takes today's Azan minute for this prayer from
                                    // sched.
                                    Pill(if (isFixed) "Fixed" else "Auto", small = true) { setPrayerMode(prayerFixed, i, isFixed, sched) }
                                    Spacer(Modifier.width(d(16)))
                                    if (isFixed) {
                                        TimeStepper(prayerFixed[i]) { prayerFixed[i] = it }
                                    } else {
                                        // The Auto nudge is clamped to -30 to 30 minutes.
                                        // NumStepper prefixes a plus because min is negative, e.g.
                                        // "+5 min".
                                        NumStepper(prayerOffsets[i], unit = "min", min = -30, max = 30) { prayerOffsets[i] = it }
                                    }
                                }
                            }
                        }
                        1 -> {
                            Title("Iqamah gap after Azan")
                            Hint("Example: Asr +15 minutes after Azan, Maghrib +10. The gap stays the same every day.")
                            // Index 1 is left out of the list, so this tab has no row for that
                            // entry of the lists.
                            for (i in listOf(0, 2, 3, 4, 5)) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(PRAYER_NAMES[i], style = serif(sp(34), C.cream), modifier = Modifier.width(d(190)))
                                    // -1 means the gap after the Azan is used. A value of 0 or
                                    // more is a fixed clock minute.
                                    val isFixed = iqamahFixed[i] >= 0
                                    Pill(if (isFixed) "Fixed time" else "After Azan", small = true) { setIqamahGapMode(iqamahFixed, i, isFixed, sched) }
                                    Spacer(Modifier.width(d(16)))
                                    if (isFixed) {
                                        TimeStepper(iqamahFixed[i]) { iqamahFixed[i] = it }
                                    } else {
                                        // The gap is clamped to 0 to 90 minutes.
                                        NumStepper(afterAzanMinutes[i], unit = "min after Azan", min = 0, max = 90) { afterAzanMinutes[i] = it }
                                    }
                                }
                            }
                        }
                        2 -> {
                            Title("Jumu'ah (Friday)")
                            // The three Friday rows start their fixed times from index 2 of
                            // today's sched.azan and sched.iq.
                            RowSet("Azan") { azanRow(sched, jumuahAzan) }
                            RowSet("Prayer") { prayerRow(sched, jumuahIqamah, jumuahOffset) }
                            RowSet("Khutbah") { khutbahRow(sched, jumuahKhutbah) }
                            // take(80) cuts the text at 80 characters while typing, and save trims
                            // the surrounding spaces.
                            Field("Note on the Friday screen (e.g. Khutbah in English & Arabic)", fridayNote.value) { fridayNote.value = it.take(80) }
                            Title("Ramadan")
                            RowSet("Ramadan mode") {
                                // Stored as 0 for Automatic, 1 for Always on and 2 for Off.
                                Choice(listOf("Automatic (Hijri calendar)", "Always on", "Off"), ramadanMode.intValue) { ramadanMode.intValue = it }
                            }
                            // Minutes before Fajr, clamped to 0 to 30.
                            RowSet("Suhoor ends") { NumStepper(imsakOffset.intValue, "min before Fajr", 0, 30) { imsakOffset.intValue = it } }
                            RowSet("Taraweeh") { taraweehRow(sched, taraweehFixed, taraweehOffset) }
                            // Shifts the Hijri date by -2 to +2 days. A positive shift is shown
                            // with a plus, e.g. "+1 day".
                            RowSet("Hijri date") { NumStepper(hijriAdjust.intValue, unit = "day", min = -2, max = 2) { hijriAdjust.intValue = it } }
                        }
                        3 -> {
                            Title("Display")
                            RowSet("Main screen") {
                                // Stored as 0 for Classic and 1 for Mihrab.
                                Choice(listOf("Classic", "Mihrab (dial, arch tiles, sun arc)"), mainScreenStyle.intValue) { mainScreenStyle.intValue = it }
                            }
                            RowSet("Iqamah countdown") {
                                Choice(IQ_STYLE_NAMES, iqamahStyle.intValue) { iqamahStyle.intValue = it }
                            }
                            RowSet("Prayer in progress") {
                                Choice(PRAYER_STYLE_NAMES, prayerScreenStyle.intValue) { prayerScreenStyle.intValue = it }
                            }
                            RowSet("Prayer screen lasts") {
                                // Clamped to 1 to 10 minutes.
                                NumStepper(prayerScreenMinutes.intValue, unit = "min", min = 1, max = 10) { prayerScreenMinutes.intValue = it }
                            }
                            RowSet("Clock") {
                                // Stored as 0 for 12-hour and 1 for 24-hour.
                                Choice(listOf("12-hour (3:15 PM)", "24-hour (15:15)"), clockFormat.intValue) { clockFormat.intValue = it }
                            }
                        }
                        else -> {
                            Title("Notices on the screen")
                            Hint("These scroll along the bottom of the TV (Eid prayer, Janazah, classes…).")
                            // Delete removes the entry at the index captured for its row. After a
                            // removal the list recomposes, and the rows below get new indices.
                            notices.forEachIndexed { i, n ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(n, style = sans(sp(30), C.cream), modifier = Modifier.weight(1f), maxLines = 2)
                                    Pill("Delete", small = true) { notices.removeAt(i) }
                                }
                            }
                            // Placeholder shown only while the list is empty.
                            if (notices.isEmpty()) Text("No notices yet.", style = sans(sp(28), C.muted))
                            // The draft is cut at 200 characters while it is typed.
                            Field("New notice", noticeDraft.value) { noticeDraft.value = it.take(200) }
                            // addNotice trims the draft and ignores it if blank.
                            Pill("Add notice", primary = true) { addNotice(notices, noticeDraft) }
                        }
                    }
                }
            }
        }
    }
}

// TV settings controls. Dropdowns cycle with ◄ ► (no popup/scrim).

@Composable
private fun RowSet(label: String, content: @Composable () -> Unit) {
    // The label column is fixed at 300 units, so every row's control starts at the same x
    // position.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(d(300)),
            style = sans(sp(28), C.gold, FontWeight.Bold))
        content()
    }
}

/**
 * Single-line text input with sentence capitalisation. Value and onChange come from the caller,
 * which may cut the text, as the Friday note and notice draft do.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    Column {
        Text(label, style = sans(sp(24), C.gold, FontWeight.Bold))
        TextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = sans(sp(32), C.cream),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0x55000000),
                unfocusedContainerColor = Color(0x33000000),
                cursorColor = C.gold,
                focusedIndicatorColor = C.gold,
                unfocusedIndicatorColor = C.gold.copy(alpha = .4f),
            ),
        )
    }
}

// Dropdown replacement that never opens/re-orders: ◄ value ►
@Composable
private fun Choice(options: List<String>, index: Int, onChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(d(12)),
        verticalAlignment = Alignment.CenterVertically) {
        // Adding options.size before the modulo keeps the result non-negative. With 3 options, ◄
        // from 0 gives (0 - 1 + 3) % 3 = 2, the last option.
        Btn("◄", false) { onChange((index - 1 + options.size) % options.size) }
        // getOrElse shows an empty label when index is outside the list, instead of throwing.
        Text(options.getOrElse(index) { "" }, modifier = Modifier.width(d(560)),
            style = sans(sp(30), C.goldLight, FontWeight.SemiBold),
            textAlign = TextAlign.Center, maxLines = 1)
        // Wraps from the last option back to the first, e.g. with 3 options, (2 + 1) % 3 = 0.
        Btn("►", false) { onChange((index + 1) % options.size) }
    }
}

/**
 * Clamps rather than wraps: − stops at min and + stops at max. With min 0, pressing − at 0 sends 0
 * again through onChange. step defaults to 1.
 */
@Composable
private fun NumStepper(value: Int, unit: String, min: Int, max: Int, step: Int = 1, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(d(12))) {
        Btn("−") { onChange((value - step).coerceAtLeast(min)) }
        Text(
            (if (value > 0 && min < 0) "+$value" else "$value") + " " + unit,
            modifier = Modifier.width(d(330)), textAlign = TextAlign.Center, maxLines = 1,
            style = sans(sp(30), C.goldLight, FontWeight.SemiBold),
        )
        Btn("+") { onChange((value + step).coerceAtMost(max)) }
    }
}

/** Steps a time of day given in minutes, wrapping around midnight. */
@Composable
private fun TimeStepper(min: Int, onChange: (Int) -> Unit) {
    // Adding 1440 after the first modulo keeps negative sums in range. 2 minus 5 gives ((-3 %
    // 1440) + 1440) % 1440 = 1437, which is 23:57. 1438 plus 5 gives 1443 % 1440 = 3, which is
    // 00:03.
    fun ch(delta: Int) = onChange((((min + delta) % 1440) + 1440) % 1440)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(d(8))) {
        // The ±5 buttons use the accent width, so they are wider than the ±1 buttons.
        Btn("−5", true) { ch(-5) }
        Btn("−1") { ch(-1) }
        Text("${fmt12(min)} ${ampm(min)}",
            modifier = Modifier.width(d(210)), textAlign = TextAlign.Center, maxLines = 1,
            style = sans(sp(30), C.goldLight, FontWeight.SemiBold))
        Btn("+1") { ch(+1) }
        Btn("+5", true) { ch(+5) }
    }
}

// Rounded, focusable button; highlighted with a thicker white border while focused.
@Composable
private fun Pill(text: String, primary: Boolean = false, small: Boolean = false, onClick: () -> Unit) {
    // Focus is tracked per Pill. Primary pills switch between gold and goldLight, and the others
    // between two white alphas.
    var focused by remember { mutableStateOf(false) }
    // An Int argument is a percentage of the size, so 50 gives fully rounded ends.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .clip(shape)
            .background(
                when {
                    primary && focused -> C.goldLight
                    primary -> C.gold
                    focused -> Color(0x66FFFFFF)
                    else -> Color(0x33FFFFFF)
                }
            )
            .border(
                if (focused) d(4) else d(1),
                if (focused) Color.White else C.gold.copy(alpha = 0.5f),
                shape
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(
                horizontal = d(if (small) 22 else 36),
                vertical = d(if (small) 10 else 14)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Primary pills draw their text in dark green on the gold fill. The others use cream text.
        Text(text, maxLines = 1, style = sans(sp(if (small) 26 else 28), if (primary) C.green1 else C.cream, FontWeight.Bold))
    }
}

/** A tab's heading. */
@Composable
private fun Title(text: String) = Text(text, style = serif(sp(44)))

/** A muted note under a heading. */
@Composable
private fun Hint(text: String) = Text(text, style = sans(sp(24), C.muted))

/** Switches prayer i between Auto (-1) and Fixed; a new fixed time starts at today's Azan. */
private fun setPrayerMode(fixed: SnapshotStateList<Int>, i: Int, isFixed: Boolean, sched: DaySched) {
    // sched is computed once when the screen opens, so a new fixed time is that day's Azan even if
    // the screen stays open past midnight.
    fixed[i] = if (isFixed) -1 else sched.azan[i]
}

/** Switches prayer i between After Azan (-1) and a fixed time; a new one starts at today's Iqamah. */
private fun setIqamahGapMode(iqFixed: SnapshotStateList<Int>, i: Int, isFixed: Boolean, sched: DaySched) {
    // The seed comes from sched.iq, today's Iqamah minute for the prayer, not from its Azan.
    iqFixed[i] = if (isFixed) -1 else sched.iq[i]
}

/** The mode pill of a Friday or Ramadan time (-1 = [autoLabel]), then its TimeStepper or [auto]. */
@Composable
private fun fixedOrAuto(value: MutableIntState, autoLabel: String, fixedLabel: String, start: Int, auto: @Composable () -> Unit) {
    // A value of 0 or more is a minute of the day, and -1 is the auto or none mode. The pill flips
    // between them, and a new fixed time starts from start.
    val isFixed = value.intValue >= 0
    Pill(if (isFixed) fixedLabel else autoLabel, small = true) { value.intValue = if (isFixed) -1 else start }
    Spacer(Modifier.width(d(16)))
    // The auto content is drawn only in the -1 mode. khutbahRow passes an empty lambda, so in
    // "None" nothing follows the pill.
    if (isFixed) TimeStepper(value.intValue) { value.intValue = it } else auto()
}

/** Jumu'ah Azan: Auto (Dhuhr's time) or Fixed. */
@Composable
private fun azanRow(sched: DaySched, jumuahAzan: MutableIntState) =
    fixedOrAuto(jumuahAzan, "Auto", "Fixed", sched.azan[2]) {
        // The label reads today's sched.azan[2] as it was when the screen opened.
        Text("Dhuhr's time (${fmt12(sched.azan[2])} ${ampm(sched.azan[2])})", style = sans(sp(30), C.goldLight, FontWeight.SemiBold))
    }

/** Jumu'ah Iqamah: minutes after the Azan, or a fixed time. */
@Composable
private fun prayerRow(sched: DaySched, jumuahIqamah: MutableIntState, jumuahOffset: MutableIntState) =
    fixedOrAuto(jumuahIqamah, "After Azan", "Fixed time", sched.iq[2]) {
        // In After Azan mode only jumuahOffset is edited, clamped to 0 to 90, while jumuahIqamah
        // stays -1.
        NumStepper(jumuahOffset.intValue, unit = "min after Azan", min = 0, max = 90) { jumuahOffset.intValue = it }
    }

/** Khutbah: none (-1) or a time. */
@Composable
private fun khutbahRow(sched: DaySched, jumuahKhutbah: MutableIntState) =
    fixedOrAuto(jumuahKhutbah, "None", "Time", sched.azan[2]) {}

/** Taraweeh: Auto, minutes after Isha's Iqamah (as Ramadan.info computes it), or a fixed time. */
@Composable
private fun taraweehRow(sched: DaySched, taraweehFixed: MutableIntState, taraweehOffset: MutableIntState) =
    fixedOrAuto(taraweehFixed, "Auto", "Fixed", sched.iq[5] + taraweehOffset.intValue) {
        // The fixed seed is today's sched.iq[5] plus the current offset. With Iqamah at 1230
        // (20:30) and an offset of 20, switching to Fixed starts at 1250 (20:50). The offset
        // itself is clamped to 0 to 180.
        NumStepper(taraweehOffset.intValue, unit = "min after Isha", min = 0, max = 180) { taraweehOffset.intValue = it }
    }

/** Adds the trimmed draft when it is not blank, then clears it. */
private fun addNotice(notices: SnapshotStateList<String>, draft: MutableState<String>) {
    // Trims before checking, so a draft of only spaces is ignored and stays in the field.
    val text = draft.value.trim()
    // Duplicates are not checked, so the same text can be added more than once.
    if (text.isNotEmpty()) { notices.add(text); draft.value = "" }
}

/** Small focusable chip; selected chips are filled gold, the focused one gets a bright border. */
@Composable
private fun PlainChip(label: String, selected: Boolean = false, onClick: () -> Unit, onFocus: () -> Unit) {
    // onFocus fires only when the chip gains focus, not when it loses it. Selected chips turn
    // their label green on the gold fill.
    var focused by remember { mutableStateOf(false) }; val sh = RoundedCornerShape(d(14))
    Box(Modifier.clip(sh).background(if (selected) C.gold else Color(0x44FFFFFF))
        .border(if (focused) d(3) else d(1), if (focused) C.goldLight else C.gold.copy(alpha = .4f), sh)
        .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }.clickable(onClick = onClick)
        .padding(horizontal = d(16), vertical = d(8)),
        contentAlignment = Alignment.Center) { Text(label, style = sans(sp(24), if (selected) C.green1 else C.cream, FontWeight.Bold)) }
}

/** Signed minutes, e.g. "+5 min". */
private fun minLabel(value: Int) = "${value.signed()} min"
