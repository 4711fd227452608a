package com.melnotec.masjidtv

/** A selectable location: city/town + country + precise lat/lng + IANA timezone. */
class Place(
    val name: String,
    val cc: String,        // ISO country code
    val lat: Double,
    val lng: Double,
    val tz: String,        // IANA timezone id
) {
    val key: String get() = "$name|$cc"
    fun label(): String = "$name, ${Places.countryName(cc)}"
}
