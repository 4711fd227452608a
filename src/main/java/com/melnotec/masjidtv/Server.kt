/*
 * Maps a server request URL, optionally redirecting it to another base through a system property.
 */
package com.melnotec.masjidtv

import java.net.URL

/**
 * The address of one of the app's servers: [url] itself, or, when the system property
 * masjidtv.server is set (e.g. http://127.0.0.1:8080), that base with [url]'s path and query.
 */
fun serverUrl(url: String): URL {
    // The trailing slash is trimmed because URL.file starts with one.
    val base = System.getProperty("masjidtv.server")?.trimEnd('/') ?: return URL(url)
    return URL(base + URL(url).file)
}
