package com.melnotec.masjidtv

import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

/**
 * The masjid settings the display needs, parsed from JSON or built as a local default.
 * `configured=false` means only the built-in defaults are present.
 */
class MasjidConfig(
    val name: String = "",
    /** City/place shown in the header — the local mode uses the actual place; blank otherwise. */
    val city: String = "",
    val lat: Double = 6.9271,
    val lng: Double = 79.8612,
    /** Country code the method defaults were derived from. */
    val country: String = "LK",
    val tz: String = "Asia/Colombo",
    val fajrAngle: Double = 18.0,
    val ishaAngle: Double = 17.0,
    val ishaMinutes: Int = 0,
    /** Selected high-latitude rule (0–3). */
    val highLats: Int = 1,
    /** 24-hour time display: 0 or 1. */
    val time24: Int = 0,
    /** Asr factor: 1 = Shafi'i, 2 = Hanafi. */
    val asrFactor: Int = 1,
    /** Per-prayer adjustments, in minutes — dashboard order: Fajr Sunrise Dhuhr Asr Maghrib Isha. */
    val adjust: IntArray = intArrayOf(0, 0, 2, 0, 1, 0),
    /** Minutes after each prayer's Adhan that its Iqama is held. */
    val iqOffset: IntArray = intArrayOf(25, 0, 15, 15, 10, 15),
    /** Fixed Iqama time per prayer, -1 = none. */
    val iqFixed: IntArray = intArrayOf(-1, -1, -1, -1, -1, -1),
    /** Fixed Jumu'ah Azan and Iqama times, or -1 = none. */
    val jumuahAzan: Int = -1,
    val jumuahIqamah: Int = -1,
    /** Minutes added after Adhan before the Friday Iqama. */
    val jumuahOffset: Int = 30,
    /** Hijri-date day adjustment (-2..+2). */
    val hijriAdjust: Int = 0,
    /** Prayer minutes setting (1–10). */
    val prayerMinutes: Int = 2,
    val announcements: List<String> = emptyList(),
    /** Prayer time table: date key -> 12 values (-1 = not set). */
    val table: Map<String, IntArray> = emptyMap(),
    /** Adhan source (0 or 1). */
    val azanSource: Int = 0,
    /** Fixed Adhan time per prayer, -1 = none. */
    val azanFixed: IntArray = intArrayOf(-1, -1, -1, -1, -1, -1),
    /** Official published times keyed like [table], six values each. */
    val official: Map<String, IntArray> = emptyMap(),
    /** Iqamah timing style (0–2). */
    val iqStyle: Int = 0,
    /** Landscape TV layout (0 or 1). */
    val layout: Int = 1,
    /** Prayer-table presentation (0–2). */
    val prayerStyle: Int = 0,
    /** Ramadan features mode (0–2). */
    val ramadanMode: Int = 0,
    /** Minutes before Fajr Athan for the Imsak time. */
    val imsakOffset: Int = 10,
    /** Minutes offset for Taraweeh (0–180). */
    val taraweehOffset: Int = 30,
    /** Explicit Taraweeh time, or -1 for Auto. */
    val taraweehFixed: Int = -1,
    /** Optional Friday Khutbah time, or -1. */
    val jumuahKhutbah: Int = -1,
    /** Masjid-specific Friday note. */
    val jumuahNote: String = "",
    val events: List<SpecialEvent> = emptyList(),
    /** Dashboard-published newest installable build. 0 = none. */
    val latestAppCode: Int = 0,
    val latestAppName: String = "",
    val configured: Boolean = false,
) {
    /** Time zone from [tz], or DEFAULT_ZONE when the id is invalid. */
    val zone: ZoneId get() = runCatching { ZoneId.of(tz) }.getOrElse { DEFAULT_ZONE }

    /** Latest date covered by the prayer-time table (by key, never parsed). */
    val tableEnd: String? get() = table.keys.maxOrNull()

    companion object {
        /** Parse one integer array [size] long ([default] per missing/invalid entry). */
        private fun ints(array: JSONArray?, size: Int, default: IntArray): IntArray {
            // A missing array yields the default array instance itself rather than a fresh one.
            if (array == null) return default
            // Short arrays are padded from the default, extra entries are ignored, and non-numeric
            // entries fall back per index. For example, [5, 7] with the iqOffset default gives [5,
            // 7, 15, 15, 10, 15].
            return IntArray(size) { index -> if (index < array.length()) array.optInt(index, default[index]) else default[index] }
        }

        // Builds a config from dashboard JSON. Absent keys fall back to the defaults, and several
        // numeric settings are clamped into their allowed ranges.
        fun fromJson(j: JSONObject): MasjidConfig {
            // Supplies the fallback values for fields whose defaults are not written inline below.
            val defaults = MasjidConfig()
            val table = HashMap<String, IntArray>()
            val t = j.optJSONObject("table")
            t?.keys()?.forEach { date ->
                val arr = t.optJSONArray(date)
                // Rows with fewer than 12 values are dropped entirely. Longer rows are cut to 12,
                // and non-numeric values become -1.
                if (arr != null && arr.length() >= 12) {
                    table[date] = IntArray(12) { arr.optInt(it, -1) }
                }
            }
            val official = HashMap<String, IntArray>()
            val o = j.optJSONObject("official")
            o?.keys()?.forEach { date ->
                val arr = o.optJSONArray(date)
                // Same rule as the table, but with six values per date.
                if (arr != null && arr.length() >= 6) {
                    official[date] = IntArray(6) { arr.optInt(it, -1) }
                }
            }
            val events = mutableListOf<SpecialEvent>()
            val eventArray = j.optJSONArray("events")
            if (eventArray != null) {
                for (index in 0 until eventArray.length()) {
                    // Entries that are not JSON objects are skipped.
                    val eventObject = eventArray.optJSONObject(index) ?: continue
                    val name = eventObject.optString("n").trim()
                    // Events with a blank name are dropped. The date and time are kept
                    // unvalidated, and a missing time becomes -1.
                    if (name.isEmpty()) continue
                    events += SpecialEvent(
                        eventObject.optString("d"),
                        eventObject.optInt("t", -1),
                        name
                    )
                }
            }
            // Blank or whitespace-only announcements are dropped. A missing array gives an empty
            // list.
            val announcements = j.optJSONArray("announcements")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).trim().ifEmpty { null } } }
                .orEmpty()
            // Every parsed result is marked configured, including one built by local(). Some JSON
            // keys differ from the field names: "cc" feeds country and "asr" feeds asrFactor. An
            // unknown but non-blank tz is stored as given; only [zone] falls back. The Jumu'ah,
            // Taraweeh-fixed and Khutbah times are not range-checked.
            return MasjidConfig(
                name = j.optString("name", defaults.name),
                city = j.optString("city", defaults.city),
                lat = j.optDouble("lat", defaults.lat),
                lng = j.optDouble("lng", defaults.lng),
                country = j.optString("cc", defaults.country).ifBlank { defaults.country },
                tz = j.optString("tz", defaults.tz).ifBlank { defaults.tz },
                fajrAngle = j.optDouble("fajrAngle", defaults.fajrAngle),
                ishaAngle = j.optDouble("ishaAngle", defaults.ishaAngle),
                ishaMinutes = j.optInt("ishaMinutes", 0).coerceIn(0, 180),
                highLats = j.optInt("highLats", 1).coerceIn(0, 3),
                time24 = j.optInt("time24", 0).coerceIn(0, 1),
                asrFactor = j.optInt("asr", defaults.asrFactor).coerceIn(1, 2),
                adjust = ints(j.optJSONArray("adjust"), 6, defaults.adjust),
                iqOffset = ints(j.optJSONArray("iqOffset"), 6, defaults.iqOffset),
                iqFixed = ints(j.optJSONArray("iqFixed"), 6, defaults.iqFixed),
                jumuahAzan = j.optInt("jumuahAzan", -1),
                jumuahIqamah = j.optInt("jumuahIqamah", -1),
                jumuahOffset = j.optInt("jumuahOffset", defaults.jumuahOffset),
                hijriAdjust = j.optInt("hijriAdjust", 0).coerceIn(-2, 2),
                prayerMinutes = j.optInt("prayerMinutes", 2).coerceIn(1, 10),
                ramadanMode = j.optInt("ramadanMode", 0).coerceIn(0, 2),
                imsakOffset = j.optInt("imsakOffset", 10).coerceIn(0, 30),
                taraweehOffset = j.optInt("taraweehOffset", 30).coerceIn(0, 180),
                taraweehFixed = j.optInt("taraweehFixed", -1),
                jumuahKhutbah = j.optInt("jumuahKhutbah", -1),
                jumuahNote = j.optString("jumuahNote", ""),
                latestAppCode = j.optJSONObject("latestApp")?.optInt("code", 0) ?: 0,
                latestAppName = j.optJSONObject("latestApp")?.optString("name", "") ?: "",
                announcements = announcements,
                table = table,
                azanSource = j.optInt("azanSource", 0).coerceIn(0, 1),
                azanFixed = ints(j.optJSONArray("azanFixed"), 6, defaults.azanFixed),
                official = official,
                iqStyle = j.optInt("iqStyle", 0).coerceIn(0, 2),
                layout = j.optInt("layout", 1).coerceIn(0, 1),
                prayerStyle = j.optInt("prayerStyle", 0).coerceIn(0, 2),
                events = events,
                configured = true,
            )
        }

        /** A local config with the method defaults for the place's country. */
        fun local(name: String, p: Place): MasjidConfig = fromJson(placeJson(name, p))

        /** The JSON form that [local] parses. */
        fun placeJson(name: String, p: Place): JSONObject {
            // The country code picks the method whose angles and Isha minutes seed the config.
            // Every setting not written here takes its fromJson default.
            val m = Methods.list[Methods.defaultFor(p.cc)]
            return JSONObject()
                .put("name", name).put("city", p.name).put("cc", p.cc)
                .put("lat", p.lat).put("lng", p.lng).put("tz", p.tz)
                .put("fajrAngle", m.fajr).put("ishaAngle", m.isha).put("ishaMinutes", m.ishaMin)
        }
    }
}
