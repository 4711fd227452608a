package com.melnotec.masjidtv

import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.roundToInt

object Schedule {

    fun day(date: LocalDate, c: MasjidConfig): DaySched {
        val d = PrayerCalc.compute(
            date, c.lat, c.lng, PrayerCalc.tzHours(date, c.zone),
            c.fajrAngle, c.ishaAngle, c.ishaMinutes, c.asrFactor, c.highLats
        )

        // azan: calculated (+adjust) -> official overrides -> masjid pin wins
        val azan = IntArray(6)
        // The calculated times are rounded before the per-prayer adjustment is added. Any value
        // below 0 in the override arrays means unset.
        for (i in 0 until 6) azan[i] = d[i].roundToInt() + c.adjust[i]
        if (c.azanSource == 1) {
            c.official[date.toString()]?.let { official ->
                for (i in 0 until 6) if (official[i] >= 0) azan[i] = official[i]
            }
        }
        // The masjid's fixed azan wins over both the calculated and the official times.
        for (i in 0 until 6) if (c.azanFixed[i] >= 0) azan[i] = c.azanFixed[i]

        // iqamah = azan + delay, unless a fixed iqamah time is set
        val iqamah = IntArray(6)
        for (i in 0 until 6) {
            iqamah[i] = when {
                i == SUNRISE -> -1                // sunrise has no iqamah
                c.iqFixed[i] >= 0 -> c.iqFixed[i]
                else -> azan[i] + c.iqOffset[i]
            }
        }

        val friday = date.dayOfWeek == DayOfWeek.FRIDAY
        if (friday) {
            // This runs after the fixed values, so on Friday the jumuah settings replace any fixed
            // dhuhr azan or iqamah.
            if (c.jumuahAzan >= 0) azan[2] = c.jumuahAzan
            iqamah[2] = if (c.jumuahIqamah >= 0) c.jumuahIqamah else azan[2] + c.jumuahOffset
        }

        // the printed calendar table overrides everything above
        val table = c.table[date.toString()]
        if (table != null) {
            for (i in 0 until 6) {
                if (table[i] >= 0) azan[i] = table[i]
                // Table layout is entries 0..5 for azan and 6..11 for iqamah, indexed like azan.
                // Sunrise (index 1) never gets an iqamah.
                if (i != SUNRISE && table[6 + i] >= 0) {
                    iqamah[i] = table[6 + i]
                } else if (i != SUNRISE && table[i] >= 0 && table[6 + i] < 0 &&
                    !(friday && i == 2)
                ) {
                    // no printed mosque iqamah: recompute it from the new azan
                    // (fixed/jummah-specific values still always win)
                    iqamah[i] = if (c.iqFixed[i] >= 0) c.iqFixed[i]
                    else azan[i] + c.iqOffset[i]
                }
            }
        }

        // safety net: no manual config may ever produce an iqamah at or before its
        // own azan
        for (i in 0 until 6) {
            // For example, azan 780 with a fixed iqamah of 775 becomes 781. Sunrise keeps -1.
            if (i != SUNRISE && iqamah[i] <= azan[i]) iqamah[i] = azan[i] + 1
        }
        return DaySched(date, azan, iqamah, friday)
    }
}
