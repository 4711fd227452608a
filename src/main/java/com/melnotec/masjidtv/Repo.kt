/*
 * Keeps one TV's masjid settings in a private SharedPreferences file: its identity, its sync
 * state, a cached cloud config and a set of local edits. sync() downloads the config for the
 * current code and stores it along with the code it came from. load() uses that snapshot only
 * while the code still matches; otherwise it builds a location-only config from the city, then
 * lays local edits over it unless the cloud copy is newer. pairStart() and pairPoll() run a PIN
 * link flow keyed by a generated device id, and the caller polls with the returned token. Each
 * network call runs on the IO dispatcher and returns null or a status string instead of throwing.
 */
package com.melnotec.masjidtv

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-screen config store. One masjid code per TV.
 * The cloud synced config is cached so the screen still works offline.
 */
class Repo(ctx: Context) {
    /**
     * Every property below reads or writes this one file; apply() makes a write visible to later
     * reads straight away while the disk write happens later.
     */
    private val p: SharedPreferences = ctx.getSharedPreferences("masjidtv", Context.MODE_PRIVATE)

    // --- masjid identity ---
    var localName: String
        get() = p.getString("name", "") ?: ""
        set(v) { p.edit().putString("name", v).apply() }
    var localCity: String
        get() = p.getString("city", "") ?: ""
        set(v) { p.edit().putString("city", v).apply() }

    // --- cloud sync ---
    var code: String
        get() = p.getString("code", "") ?: ""
        set(v) { p.edit().putString("code", v.trim().uppercase()).apply() }
    /**
     * Defaults to true until it is first set.
     */
    var autoSync: Boolean
        get() = p.getBoolean("autoSync", true)
        set(v) { p.edit().putBoolean("autoSync", v).apply() }
    /**
     * Epoch millis of the last successful sync(); 0 means it has never synced, and only sync()
     * writes it.
     */
    var lastSync: Long
        get() = p.getLong("lastSync", 0L)
        private set(v) { p.edit().putLong("lastSync", v).apply() }

    /**
     * Raw JSON of the last downloaded "config" object, paired with cachedCode so a snapshot for a
     * previous code is never shown.
     */
    private var cached: String
        get() = p.getString("cache", "") ?: ""
        set(v) { p.edit().putString("cache", v).apply() }
    private var cachedCode: String
        get() = p.getString("cacheCode", "") ?: ""
        set(v) { p.edit().putString("cacheCode", v).apply() }

    // --- local edits layered over the cloud snapshot ---
    private var edits: String
        get() = p.getString("edits", "") ?: ""
        set(v) { p.edit().putString("edits", v).apply() }
    /**
     * Epoch millis when the edits were saved; load() compares it in seconds with the cloud
     * timestamp.
     */
    private var editsAt: Long
        get() = p.getLong("editsAt", 0L)
        set(v) { p.edit().putLong("editsAt", v).apply() }

    /** True if local edits are stored on the TV. */
    val hasLocalEdits: Boolean get() = edits.isNotEmpty()

    // --- quick-connect identity ---
    val deviceId: String get() {
        // Generated once and stored under "dev", so later calls return the same id.
        var d = p.getString("dev", null)
        if (d == null) {
            d = java.util.UUID.randomUUID().toString()
            p.edit().putString("dev", d).apply()
        }
        return d
    }

    /** Returns (pin, token) or null on failure. */
    suspend fun pairStart(): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val url = serverUrl("https://masjid-cloud.example/api/pair.php?a=start&d=" +
                java.net.URLEncoder.encode(deviceId, "UTF-8"))
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            // A non-200 status, a false "ok", missing fields or any exception all give null.
            if (conn.responseCode != 200) return@withContext null
            val o = org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (!o.optBoolean("ok")) return@withContext null
            o.getString("pin") to o.getString("token")
        } catch (e: Exception) { null }
    }

    /** Poll pair status: "waiting", "linked:CODE", "expired", or "error". */
    suspend fun pairPoll(token: String): String = withContext(Dispatchers.IO) {
        try {
            val url = serverUrl("https://masjid-cloud.example/api/pair.php?a=poll&token=" +
                java.net.URLEncoder.encode(token, "UTF-8"))
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            if (conn.responseCode != 200) return@withContext "error"
            val o = org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // "linked" is checked before "expired", so {"linked":true,"code":"AB12"} gives
            // "linked:AB12" even if expired is also set.
            when {
                o.optBoolean("linked") -> "linked:" + o.getString("code")
                o.optBoolean("expired") -> "expired"
                else -> "waiting"
            }
        } catch (e: Exception) { "error" }
    }

    /** The base config, before local edits are applied. */
    private fun baseJson(): org.json.JSONObject? {
        // The cache is used only when the code is non-empty, the cache is non-empty and the cache
        // was fetched for this same code; cache text that fails to parse falls through to the
        // location fallback.
        if (code.isNotEmpty() && cached.isNotEmpty() && cachedCode == code) {
            try { return org.json.JSONObject(cached) } catch (e: Throwable) {}
        }
        // Fallback: location only, computed offline
        val place = Places.find(localCity) ?: return null
        // If the city is not found, baseJson gives null and load() returns a default MasjidConfig.
        return MasjidConfig.placeJson(localName, place)
    }

    fun load(): MasjidConfig {
        val base = baseJson() ?: return MasjidConfig()
        // Layer any local on-TV edits over the cloud snapshot so edits are
        // visible immediately, but a NEWER cloud save still wins.
        if (edits.isNotEmpty()) {
            // This takes settingsUpdated, then updated, then 0, and treats the value as seconds;
            // with neither key present the edits always apply.
            val remoteTs = base.optLong("settingsUpdated", base.optLong("updated", 0L))
            // Example: editsAt 5,000,500 ms becomes 5,000 s, so a cloud stamp of 5,100 hides the
            // edits but keeps them stored, while a stamp of 5,000 still lets the edits win.
            if (editsAt / 1000L >= remoteTs) {
                try {
                    val e = org.json.JSONObject(edits)
                    val keys = e.keys()
                    // Each top-level key in the edits replaces the base value whole, and nested
                    // objects are not merged.
                    while (keys.hasNext()) { val k = keys.next(); base.put(k, e.get(k)) }
                } catch (e: Throwable) {}
            }
        }
        return MasjidConfig.fromJson(base)
    }

    /** Persist an edited settings blob locally (merged over the cloud baseline). */
    fun saveEdits(e: org.json.JSONObject) {
        // Replaces any earlier edit set instead of merging with it.
        edits = e.toString()
        editsAt = System.currentTimeMillis()
    }
    fun clearEdits() { edits = ""; editsAt = 0L }

    /** Fetch the masjid config from the cloud. Returns null on success, else an error message. */
    suspend fun sync(): String? = withContext(Dispatchers.IO) {
        // The code is read once so the cache is tagged with the code that was actually requested.
        val c = code
        if (c.isEmpty()) return@withContext "No masjid code set"
        try {
            val url = serverUrl("https://masjid-cloud.example/api/config.php?code=" +
                java.net.URLEncoder.encode(c, "UTF-8") +
                "&d=" + java.net.URLEncoder.encode(deviceId, "UTF-8") +
                "&v=1.1.1")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.setRequestProperty("User-Agent", "MasjidTV/1.1.1")
            when (conn.responseCode) {
                200 -> {}
                404 -> return@withContext "Masjid code not found"
                403 -> return@withContext "This masjid account is switched off"
                else -> return@withContext "Server error " + conn.responseCode
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = org.json.JSONObject(body)
            if (!root.optBoolean("ok", false)) return@withContext root.optString("error", "Bad response")
            // The cache, its code tag and lastSync change only after a full success; edits are
            // left alone, so load() compares timestamps next time.
            cached = root.getJSONObject("config").toString()
            cachedCode = c
            lastSync = System.currentTimeMillis()
            null
        } catch (e: Exception) {
            "No internet connection"
        }
    }
}
