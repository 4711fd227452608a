package com.melnotec.masjidtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// ─── Screen ───────────────────────────────────────────────────────────────────

private val iqPresets = intArrayOf(45, 60, 90, 120)
/**
 * This ladder is the same as iqPresets, so azan and iqamah step through the same minute values.
 */
private val azanPresets = intArrayOf(45, 60, 90, 120)
/**
 * These adjustments are signed minutes either side of the computed time, used as the step ladder
 * for adjRow.
 */
private val adjPresets = intArrayOf(-10, -5, -2, -1, 1, 2, 5)
/**
 * Only positive values get a sign: 5 gives "+5", -2 gives "-2", and 0 gives "0".
 */
private fun Int.signed() = if (this > 0) "+$this" else "$this"

/**
 * These two values are the 0 and 1 that cycleAsr alternates between. A negative asr value is the
 * custom case, and cycling from it returns to 0.
 */
const val ASR_SHAFII = 0

const val ASR_HANAFI = 1

/**
 * Each entry is label, provider key and description. Keys starting with "bundled" belong to the
 * offline entries.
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

private val layoutLabels = arrayOf("Standard", "Digital clock", "With altitude (Khutbah Widget style)")

// ─── Day-part exceptions & effective schedule ─────────────────────────────────


private val jDayName = arrayOf("Fri", "Sat", "Sun", "Mon", "Tue", "Wed", "Thu")

/**
 * Each entry lines up by index with jDayName.
 */
private val jDayOffsetTo = intArrayOf(-1, 0, 1, 2, 3, 4, -2) // value shown as 1st..4th

private val prayerNames = arrayOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

// ─── Helpers ──────────────────────────────────────────────────────────────────

private fun nameText(state: MutableState<String>): String = state.value

private fun placeOf(state: MutableState<Place?>): Place? = state.value

// ─── Main screen ──────────────────────────────────────────────────────────────

private fun flag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This has the same sign rule as signed(): 3 gives "+3", and 0 and negatives print unchanged.
 */
private fun Int.plusSign() = if (this > 0) "+$this" else "$this"

/** -1 custom · cycle Shafi'i → Hanafi. */

private fun cycleAsr(v: Int) = if (v < 0) 0 else (v + 1) % 2

/** ±1 step, snapping into the preset ladder. */
private fun step(cur: Int, presets: IntArray, dir: Int): Int {
    // Moves to the next preset past cur in that direction and clamps at the ends. With 45, 60, 90,
    // 120: 50 goes up to 60 and down to 45, and 120 going up stays 120. An auto value of -1 going
    // up lands on 45. adjPresets has no 0, so stepping from 1 down gives -1 and never reaches 0.
    return if (dir > 0) presets.firstOrNull { it > cur } ?: presets.last()
    else presets.lastOrNull { it < cur } ?: presets.first()
}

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
        // The 96dp name column lines up the controls across every iqRow and adjRow.
        Text(name, Modifier.width(96.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.W600)
        Row(
            Modifier.padding(end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlainChip("−", onClick = onMinus, onFocus = {})
            // The fixed width stops the + chip and the chips after it from moving as the label
            // length changes.
            Text(
                minLabel(value),
                Modifier.width(176.dp),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
            )
            PlainChip("+", onClick = onPlus, onFocus = {})
        }
        // A negative value means auto and zero or above means fixed, so exactly one of the two
        // chips is selected.
        PlainChip("fixed", value >= 0, onClick = onFixedClick, onFocus = onFixedFocus)
        Spacer(Modifier.width(6.dp))
        PlainChip("auto", value < 0, onClick = onAutoClick, onFocus = onAutoFocus)
    }
}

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
                color = if (value == 0) Ink.copy(alpha = 0.4f) else Color.White,
                fontSize = 14.sp,
                maxLines = 1,
            )
            PlainChip("+", onClick = onPlus, onFocus = {})
        }
    }
}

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
    // The name is trimmed here and again for setLocalName, so both places store the same text.
    e.put("name", nameText(name).trim())
    // With no place picked, city, cc, lat, lng and tz are left out rather than written as null.
    placeOf(place)?.also {
        e.put("city", it.name); e.put("cc", it.cc)
        e.put("lat", it.lat); e.put("lng", it.lng); e.put("tz", it.tz)
    }
    e.put("azanSource", readAzanSource(azanSource))
    // An index at or past the end of Methods.list saves no fajrAngle, ishaAngle or ishaMinutes, so
    // those keys are left out of the JSON.
    if (readMethodIndex(methodIndex) < Methods.list.size) {
        val m = Methods.list[readMethodIndex(methodIndex)]
        e.put("fajrAngle", m.fajr); e.put("ishaAngle", m.isha); e.put("ishaMinutes", m.ishaMin)
    }
    e.put("highLats", readHighLats(highLats))
    e.put("time24", readTime24(time24))
    e.put("asr", readAsr(asr))
    // toList() takes a plain copy of the snapshot list so the JSONArray is built from a fixed list
    // of values.
    e.put("adjust", JSONArray(adjust.toList()))
    e.put("azanFixed", JSONArray(azanFixed.toList()))
    e.put("iqOffset", JSONArray(iqOffset.toList()))
    e.put("iqFixed", JSONArray(iqFixed.toList()))
    e.put("jumuahAzan", readJumuahAzan(jumuahAzan))
    e.put("jumuahIqamah", readJumuahIqamah(jumuahIqamah))
    e.put("jumuahOffset", readJumuahOffset(jumuahOffset))
    e.put("jumuahKhutbah", readJumuahKhutbah(jumuahKhutbah))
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
    // The edits are saved first, then the local name and city. onDone runs only after all three
    // calls have returned.
    repo.saveEdits(e)
    repo.setLocalName(nameText(name).trim())
    // Only the place's key is stored locally, not the coordinates written above.
    placeOf(place)?.also { repo.setLocalCity(it.key) }
    onDone()
}
