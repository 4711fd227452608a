package com.melnotec.masjidtv

const val SUNRISE = 1 // index into DoubleArray[fajr, sunrise, dhuhr, asr, maghrib, isha]

val PRAYER_NAMES = listOf("", "", "", "", "", "")
val PRAYER_ARABIC = listOf("", "", "", "", "", "")

val DEFAULT_ZONE = java.time.ZoneId.of("Asia/Colombo")
