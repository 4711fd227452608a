/*
 * Computes what the TV shows at a given moment from the day's schedule. It first checks each
 * prayer except sunrise for an iqamah countdown or the prayer window after it. Failing that, it
 * takes the next azan still ahead today, and after the last one it falls back to tomorrow's Fajr.
 */
package com.melnotec.masjidtv

import java.time.ZonedDateTime

object Engine {
    fun state(now: ZonedDateTime, c: MasjidConfig): TvState {
        val date = now.toLocalDate()
        val sched = Schedule.day(date, c)
        val sec = now.toLocalTime().toSecondOfDay()
        // Prayer window length, converted from minutes to seconds to match sec.
        val pm = c.prayerMinutes * 60

        // 1) inside an iqamah countdown, or the prayer window after it?  (Sunrise has no iqamah.)
        for (i in 0 until 6) {
            if (i == SUNRISE) continue
            val az = sched.azan[i] * 60
            val iq = sched.iq[i] * 60
            // Between azan and iqamah; e.g. azan 300, iqamah 315 minutes at sec 18300 leaves 600 s
            // of 900.
            if (az <= sec && sec < iq) {
                return TvState(now, sec, sched, Phase.IQAMAH, i, sched.label(i), sched.arabic(i),
                    sched.azan[i], sched.iq[i], 0, iq - sec, iq - az, 0, false, i)
            }
            if (iq <= sec && sec < iq + pm) {
                return TvState(now, sec, sched, Phase.PRAYER, i, sched.label(i), sched.arabic(i),
                    sched.azan[i], sched.iq[i], 0, 0, iq - sched.azan[i] * 60,
                    iq + pm - sec, false, i)
            }
        }
        // 2) normal — next prayer today
        for (i in 0 until 6) {
            if (i == SUNRISE) continue
            val az = sched.azan[i] * 60
            if (az > sec) {
                return TvState(now, sec, sched, Phase.NORMAL, i, sched.label(i), sched.arabic(i),
                    sched.azan[i], sched.iq[i], az - sec, sched.iq[i] * 60 - sec, 0, 0, false, i)
            }
        }
        // 3) after isha — next is Fajr tomorrow
        val tmr = Schedule.day(date.plusDays(1), c)
        // Seconds left today plus tomorrow's Fajr offset; e.g. sec 82800 with Fajr at 300 minutes
        // gives 3600 + 18000 = 21600.
        val untilAzan = 86400 - sec + tmr.azan[0] * 60
        return TvState(now, sec, sched, Phase.NORMAL, 0, tmr.label(0), tmr.arabic(0),
            tmr.azan[0], tmr.iq[0], untilAzan, untilAzan + (tmr.iq[0] - tmr.azan[0]) * 60,
            0, 0, true, -1)
    }
}
