/*
 * Loads a country-code-to-name table and a place list from two tab-separated assets once, then
 * resolves stored keys and ranks search matches over that list. find and search read the loaded
 * list, so before init they return null or an empty list.
 */
package com.melnotec.masjidtv

import android.content.Context

/** Loads the places + country index once, then serves fast substring search. */
object Places {

    private var all: List<Place> = emptyList()
    private var countries: Map<String, String> = emptyMap() // code -> name

    val loaded: Boolean get() = all.isNotEmpty()

    @Synchronized
    fun init(ctx: Context) {
        // The guard and @Synchronized make loading run once; if no valid place rows were read, the
        // next call reads both assets again.
        if (all.isNotEmpty()) return
        val cmap = LinkedHashMap<String, String>()
        ctx.assets.open("countries.tsv").bufferedReader().useLines { lines ->
            lines.forEach { l -> val f = l.split('\t'); if (f.size >= 2) cmap[f[0]] = f[1] }
        }
        val list = ArrayList<Place>(14000)
        ctx.assets.open("places.tsv").bufferedReader().useLines { lines ->
            lines.forEach { l ->
                val f = l.split('\t')
                if (f.size >= 5)
                    // A non-numeric coordinate throws here, aborting init before either field is
                    // assigned.
                    list.add(Place(f[0], f[1], f[2].toDouble(), f[3].toDouble(), f[4]))
            }
        }
        countries = cmap
        all = list
    }

    fun countryName(cc: String): String = countries[cc] ?: cc

    /** Resolve a stored key ("Name|CC") back to a Place, or fall back to a bare-name match. */
    fun find(key: String?): Place? {
        if (key.isNullOrBlank()) return null
        // Splitting at the last bar keeps names that contain a bar intact; a key that starts with
        // the bar falls through to the name match below.
        val bar = key.lastIndexOf('|')
        if (bar > 0) {
            val n = key.substring(0, bar); val c = key.substring(bar + 1)
            return all.firstOrNull { it.name == n && it.cc == c }
        }
        return all.firstOrNull { it.name.equals(key, ignoreCase = true) && it.cc == "" }
            ?: all.firstOrNull { it.name.equals(key, ignoreCase = true) }
    }

    /** city/town or country contains q (case-insensitive), city/town matches first. Cap results. */
    fun search(q: String, limit: Int = 40): List<Place> {
        val nq = q.trim().lowercase()
        if (nq.length < 2) return emptyList()
        val starts = ArrayList<Place>(); val fromCountry = ArrayList<Place>(); val contains = ArrayList<Place>()
        for (p in all) {
            val n = p.name.lowercase(); val c = countryName(p.cc).lowercase()
            // Each place lands in one bucket only, with name prefix before country prefix before
            // substring: "col" puts a place named Colombo in starts and a place in a country named
            // Colombia in fromCountry.
            when {
                n.startsWith(nq) -> starts.add(p)
                c.startsWith(nq) -> fromCountry.add(p)
                n.contains(nq) || c.contains(nq) -> contains.add(p)
            }
            // Once starts holds limit places, the later buckets can't reach the result, so the
            // scan stops early.
            if (starts.size >= limit) break
        }
        return (starts + fromCountry + contains).take(limit)
    }
}
