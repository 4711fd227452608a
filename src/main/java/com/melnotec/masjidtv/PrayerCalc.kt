/*
 * Computes a day's six prayer times offline. compute turns the date into a longitude-shifted
 * Julian day, samples sun for declination and equation of time near each event, and derives noon,
 * angle-based and shadow-based times in solar hours. It then shifts them to zone time, applies
 * high-latitude or fixed-isha rules and returns minutes of day.
 */
package com.melnotec.masjidtv

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Local prayer-time calculator. Pure math, no network:
 * once a location is known, the whole day's times are computed offline.
 */
object PrayerCalc {

    private class Sun(val decl: Double, val eqt: Double)
    private fun d2r(d: Double) = Math.toRadians(d)
    private fun r2d(r: Double) = Math.toDegrees(r)
    /**
     * Wraps into [0, 360); fixHour does the same for [0, 24), so -30 becomes 330.
     */
    private fun fixAngle(a: Double): Double = a - 360.0 * floor(a / 360.0)
    private fun fixHour(a: Double): Double = a - 24.0 * floor(a / 24.0)

    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) { y -= 1; m += 12 }
        val a = floor(y / 100.0)
        /**
         * Gregorian correction: for 2024, a = 20 and b = 2 - 20 + 5 = -13.
         */
        val b = 2.0 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    private fun sun(jd: Double): Sun {
        val d = jd - 2451545.0
        val g = fixAngle(357.529 + 0.98560028 * d)
        val q = fixAngle(280.459 + 0.98564736 * d)
        val l = fixAngle(q + 1.915 * sin(d2r(g)) + 0.020 * sin(d2r(2 * g)))
        val e = 23.439 - 0.00000036 * d
        val ra = r2d(atan2(cos(d2r(e)) * sin(d2r(l)), cos(d2r(l)))) / 15.0
        val raH = fixHour(ra)
        // Declination in degrees; equation of time in hours, as mean longitude over 15 minus
        // right-ascension hours.
        return Sun(r2d(asin(sin(d2r(e)) * sin(d2r(l)))), q / 15.0 - raH)
    }

    private fun midDay(jd: Double, t: Double): Double {
        val eqt = sun(jd + t).eqt
        return fixHour(12.0 - eqt)
    }

    private fun hourAngle(jd: Double, lat: Double, angle: Double, t: Double, ccw: Boolean, clamp: Boolean): Double {
        val decl = sun(jd + t).decl
        val noon = midDay(jd, t)
        val lo = -1.0 * sin(d2r(angle)) - sin(d2r(decl)) * sin(d2r(lat))
        val hi = cos(d2r(decl)) * cos(d2r(lat))
        // When the sun never reaches the angle, the acos argument leaves [-1, 1] and yields NaN;
        // clamping avoids that, while fajr and isha stay unclamped so compute can detect NaN.
        val h = r2d(acos(if (clamp) (lo / hi).coerceIn(-1.0, 1.0) else lo / hi)) / 15.0
        return if (ccw) noon - h else noon + h
    }

    /** factor: shadow-length multiple that defines Asr */
    private fun asrTime(jd: Double, lat: Double, factor: Int, t: Double): Double {
        val decl = sun(jd + t).decl
        // With factor 1 and latitude equal to declination, atan(1) gives 45°, so asr falls when
        // the sun is 45° up.
        val angle = -r2d(atan(1.0 / (factor + tan(d2r(abs(lat - decl))))))
        return hourAngle(jd, lat, angle, t, false, true)
    }

    fun tzHours(date: LocalDate, zone: ZoneId): Double {
        // The offset is read at local noon, so a daylight-saving switch during the night does not
        // affect the day.
        val off = zone.rules.getOffset(date.atTime(12, 0).atZone(zone).toInstant())
        return off.totalSeconds / 3600.0
    }

    /** highLats: 0 none, 2 Middle of Night, 3 One-Seventh, otherwise Angle-based
     *  @return DoubleArray(fajr, sunrise, dhuhr, asr, maghrib, isha) as minutes-of-day */
    fun compute(
        date: LocalDate, lat: Double, lng: Double, tz: Double,
        fajrAngle: Double, ishaAngle: Double, ishaMinutes: Int, asrFactor: Int, highLats: Int,
    ): DoubleArray {
        val jd = julian(date.year, date.monthValue, date.dayOfMonth) - lng / (15.0 * 24.0)

        val dhuhr = midDay(jd, 0.5)
        // The t arguments are rough local event hours as day fractions (5/24 is 05:00), used only
        // to sample the sun.
        val fajr = hourAngle(jd, lat, fajrAngle, 5.0 / 24.0, true, false)
        val sunrise = hourAngle(jd, lat, 0.833, 6.0 / 24.0, true, true)
        val asr = asrTime(jd, lat, asrFactor, 13.0 / 24.0)
        val maghrib = hourAngle(jd, lat, 0.833, 18.0 / 24.0, false, true)
        val isha = hourAngle(jd, lat, ishaAngle, 18.0 / 24.0, false, false)

        // shift from solar time to the zone's clock time
        val tzOff = tz - lng / 15.0

        fun z(x: Double) = x + tzOff

        var f = z(fajr); val s = z(sunrise); val dh = z(dhuhr); val a = z(asr)
        val mg = z(maghrib); var i = z(isha)

        if (highLats != 0) {
            // Night wraps midnight: maghrib 18.5 and sunrise 5.5 give fixHour(-13) = 11 hours; an
            // 18° angle then allows 18/60 × 11 = 3.3 hours.
            val night = fixHour(s - mg)
            val fajrPortion = when (highLats) { 2 -> night / 2; 3 -> night / 7; else -> fajrAnglePortion(fajrAngle, night) }
            val ishaPortion = when (highLats) { 2 -> night / 2; 3 -> night / 7; else -> ishaAnglePortion(ishaAngle, night) }
            // Fajr moves to sunrise minus the portion when undefined or earlier than that limit;
            // isha is capped after maghrib the same way.
            if (f.isNaN() || fixHour(s - f) > fajrPortion) f = s - fajrPortion
            if (i.isNaN() || fixHour(i - mg) > ishaPortion) i = mg + ishaPortion
        } else {
            if (f.isNaN()) f = s - 1.5
            if (i.isNaN()) i = mg + 1.5
        }

        // A positive fixed interval overrides every isha rule above: 90 gives maghrib plus 1.5
        // hours.
        if (ishaMinutes > 0) i = mg + ishaMinutes / 60.0

        val r = doubleArrayOf(f, s, dh, a, mg, i)
        // Wrapping keeps results in [0, 1440) minutes; 25.0 hours becomes 60.
        for (k in r.indices) r[k] = fixHour(r[k]) * 60.0
        return r
    }

    private fun fajrAnglePortion(angle: Double, night: Double) = angle / 60.0 * night
    private fun ishaAnglePortion(angle: Double, night: Double) = angle / 60.0 * night
}
