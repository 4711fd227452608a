package com.melnotec.masjidtv

/** Info about a published app build. */
class AppUpdate(val code: Int, val name: String, val url: String, val notes: String, val sha256: String, val size: Long)
