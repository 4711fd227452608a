package com.melnotec.masjidtv

/** One-off programme block for a date. */
class SpecialEvent(val date: String, val time: Int, val name: String)
