/*
 * Immutable snapshot of the current time, today's schedule and prayer phase, with minute marks and
 * second countdowns for the next azan and iqamah.
 */
package com.melnotec.masjidtv

import java.time.ZonedDateTime

class TvState(
    val now: ZonedDateTime,
    val secOfDay: Int,
    val today: DaySched,
    val phase: Phase,
    val index: Int,
    val nextAzanLabel: String,
    val nextAzanArabic: String,
    val nextAzanMin: Int,
    val nextIqamahMin: Int,
    val secondsToAzan: Int,
    val secondsToIqamah: Int,
    val iqamahWindowSec: Int,
    val secondsLeftPrayer: Int,
    val nextIsTomorrow: Boolean,
    val highlightRow: Int
)
