/*
 * Keeps a fixed, ordered table of calculation methods and maps either a country code or a stored
 * set of settings back to a position in that table.
 */
package com.melnotec.masjidtv

object Methods {

    val list: List<Method> = listOf(
        Method("Muslim World League", 18.0, 17.0),
        Method("ISNA (North America)", 15.0, 15.0),
        Method("Egyptian General Authority", 19.5, 17.5),
        Method("", 18.5, 17.0, ishaMin = 90),
        Method("Karachi (Univ. of Islamic Sciences)", 18.0, 18.0),
        Method("Gulf region", 19.5, 17.0, ishaMin = 90),
        Method("", 18.0, 17.5),
        Method("Qatar", 18.0, 17.0, ishaMin = 90),
        Method("South-East Asia (MY, SG, ID)", 20.0, 18.0),
        Method("France (UOIF)", 12.0, 12.0),
        Method("Russia", 16.0, 15.0),
        Method("Tehran", 17.7, 14.0),
    )

    /**
     * Country code to table index; defaultFor falls back to index 0 for any code without an entry.
     */
    private val byCountry: Map<String, Int> = mapOf(
        "" to 1, "" to 1,
        "" to 2, "" to 3,
        "" to 5, "" to 5, "" to 5,
        "" to 6,
        "" to 7,
        "" to 4, "" to 4, "" to 4, "" to 4,
        "" to 8, "" to 8, "" to 8, "" to 8,
        "" to 9,
        "" to 10,
        "" to 11,
    )

    fun defaultFor(cc: String): Int = byCountry[cc] ?: 0

    fun indexOf(fajr: Double, isha: Double, ishaMin: Int): Int {
        // Matches by exact Double equality on all three settings, so only values identical to a
        // table row match.
        val i = list.indexOfFirst { it.fajr == fajr && it.isha == isha && it.ishaMin == ishaMin }
        return if (i >= 0) i else list.size // sentinel = custom
    }
}
