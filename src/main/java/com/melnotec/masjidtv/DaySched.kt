/*
 * Holds a day's azan and iqamah times; on Jumu'ah days index 2 is relabelled in English and
 * Arabic.
 */
package com.melnotec.masjidtv

import java.time.LocalDate

/** One calendar day's prayer times, minutes-since-midnight. */
class DaySched(val date: LocalDate, val azan: IntArray, val iq: IntArray, val jumuah: Boolean) {
    fun label(i: Int) = if (i == 2 && jumuah) "Jumu'ah" else PRAYER_NAMES[i]
    fun arabic(i: Int) = if (i == 2 && jumuah) "الجمعة" else PRAYER_ARABIC[i]
}
