package com.melnotec.masjidtv

/**
 * Calculation method: Fajr/Isha twilight angles or a fixed Isha offset in minutes.
 */
class Method(val name: String, val fajr: Double, val isha: Double, val ishaMin: Int = 0)
