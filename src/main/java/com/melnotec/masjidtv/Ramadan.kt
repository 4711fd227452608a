package com.melnotec.masjidtv

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

object Ramadan {
    /** When true, Ramadan details show at any month */
    @Volatile var force = false

    /** Returns live Ramadan info, or null when it shouldn't display. */
    fun info(date: LocalDate, c: MasjidConfig, d: DaySched): RamadanInfo? {
        // hijriAdjust shifts the date by whole days before converting, so -1 reads the previous
        // day's Hijri date.
        val h = HijrahDate.from(date.plusDays(c.hijriAdjust.toLong()))
        val inRamadan = h.get(ChronoField.MONTH_OF_YEAR) == 9
        // Mode 1 always shows and mode 0 shows only in Hijri month 9.
        val show = force || c.ramadanMode == 1 || (c.ramadanMode == 0 && inRamadan)
        if (!show) return null

        val day  = if (inRamadan) h.get(ChronoField.DAY_OF_MONTH) else 0
        // A negative taraweehFixed falls back to iq[5] plus the offset.
        val tar  = if (c.taraweehFixed >= 0) c.taraweehFixed else d.iq[5] + c.taraweehOffset
        val imsk = d.azan[0] - c.imsakOffset

        return RamadanInfo(day, imsk, d.azan[4], tar)
    }
}
