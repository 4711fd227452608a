package com.melnotec.masjidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDate

// Restores the saved masjid configuration and keeps the remembered state the settings screen edits.
@Composable
fun TvSettings(repo: Repo, onClose: () -> Unit) {
    // Loaded once for the life of this composable, because remember has no key. Later saves do not
    // refresh it while the screen stays open.
    val config = remember { repo.load() }
    // Built for today's date in the configured zone and kept as is. It does not move past midnight
    // while settings stay open.
    val sched = remember { Schedule.day(LocalDate.now(config.zone), config) }
    val name = remember { mutableStateOf(config.name) }
    // Looks up by "city|country". If that pair is unknown, it falls back to the device's local
    // city, and may still be null.
    val place = remember { mutableStateOf(Places.find(config.city + "|" + config.country) ?: Places.find(repo.localCity)) }
    val pickerOpen = remember { mutableStateOf(false) }
    val azanSrc = remember { mutableIntStateOf(config.azanSource) }
    val angle = remember { mutableIntStateOf(Methods.indexOf(config.fajrAngle, config.ishaAngle, config.ishaMinutes)) }
    val highLat = remember { mutableIntStateOf(config.highLats) }
    val is24 = remember { mutableIntStateOf(config.time24) }
    val asr = remember { mutableIntStateOf(config.asrFactor) }
    // The lists are copied into new state lists, so edits change these copies, not config's own
    // lists.
    val adjust = remember { mutableStateListOf(*config.adjust.toTypedArray()) }
    val fixed = remember { mutableStateListOf(*config.azanFixed.toTypedArray()) }
    val iqOff = remember { mutableStateListOf(*config.iqOffset.toTypedArray()) }
    val iqFix = remember { mutableStateListOf(*config.iqFixed.toTypedArray()) }
    val jAzan = remember { mutableIntStateOf(config.jumuahAzan) }
    val jIqama = remember { mutableIntStateOf(config.jumuahIqamah) }
    val jOffset = remember { mutableIntStateOf(config.jumuahOffset) }
    val jKhutbah = remember { mutableIntStateOf(config.jumuahKhutbah) }
    val jNote = remember { mutableStateOf(config.jumuahNote) }
    val ramadanModeS = remember { mutableIntStateOf(config.ramadanMode) }
    val imsakOffS = remember { mutableIntStateOf(config.imsakOffset) }
    val taraweehOffS = remember { mutableIntStateOf(config.taraweehOffset) }
    val taraweehFixS = remember { mutableIntStateOf(config.taraweehFixed) }
    val hijriAdjS = remember { mutableIntStateOf(config.hijriAdjust) }
    val layoutSel = remember { mutableIntStateOf(config.layout) }
    val iqStyle = remember { mutableIntStateOf(config.iqStyle) }
    val prayerStyleS = remember { mutableIntStateOf(config.prayerStyle) }
    val prayerMinutesS = remember { mutableIntStateOf(config.prayerMinutes) }
    val annouList = remember { mutableStateListOf(*config.announcements.toTypedArray()) }
    val annouDraft = remember { mutableStateOf("") }
    val ri = remember { mutableIntStateOf(0) }
    val tabs = listOf("Masjid & Azan times", "Iqamah gaps", "Jumu'ah & Ramadan", "Display", "Notices")
    // All the state is held here and passed down, so it outlives whichever tab the lambda shows.
    Scaled { s -> tvSettingsLambda81(tabs, repo, onClose, ri, adjust, fixed, iqOff, iqFix, annouList, name, place, azanSrc, angle, highLat, is24, asr, jAzan, jIqama, jOffset, jKhutbah, jNote, ramadanModeS, imsakOffS, taraweehOffS, taraweehFixS, hijriAdjS, layoutSel, iqStyle, prayerStyleS, prayerMinutesS, pickerOpen, sched, annouDraft, s) }
}
