/*
 * Checks a server for a newer app build, downloads its APK while reporting progress and verifying
 * a SHA-256 checksum, then hands the file to the system installer. Callers run check, then
 * download on the returned AppUpdate, then ensureInstallAllowed before install. check and download
 * suspend on the IO dispatcher.
 */
package com.melnotec.masjidtv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Updater {

    /**
     * Returns null when the reply lacks ok or offers no newer code. A non-200 status throws, and
     * the connection is closed in every case.
     */
    suspend fun check(): AppUpdate? = withContext(Dispatchers.IO) {
        val c = serverUrl("https://updates.example/api/version.php?v=3").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", "MasjidTV/1.1.1")
        try {
            if (c.responseCode != 200) throw IllegalStateException("Server error ${c.responseCode}")
            val txt = c.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(txt)
            // Only builds newer than version code 3 count as an update
            if (!j.optBoolean("ok") || j.optInt("code", 0) <= 3) return@withContext null
            AppUpdate(
                code = j.getInt("code"),
                name = j.optString("name"),
                url = j.getString("url"),
                notes = j.optString("notes"),
                sha256 = j.optString("sha256"),
                size = j.optLong("size", 0)
            )
        } finally { c.disconnect() }
    }

    suspend fun download(ctx: Context, u: AppUpdate, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Removes files left from earlier downloads before writing this one.
        dir.listFiles()?.forEach { it.delete() }
        val f = File(dir, "MasjidTV-${u.code}.apk")
        val c = URL(u.url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        try {
            if (c.responseCode != 200) throw IllegalStateException("Download failed (${c.responseCode})")
            // Prefers Content-Length and falls back to the size from the version reply. If both
            // are zero, no progress is reported.
            val total = if (c.contentLengthLong > 0) c.contentLengthLong else u.size
            val dig = MessageDigest.getInstance("SHA-256")
            c.inputStream.use { input ->
                FileOutputStream(f).use { out ->
                    val buf = ByteArray(64 * 1024); var got = 0L; var n: Int
                    // read returns -1 at end of stream. Each chunk is written and hashed together,
                    // so the digest covers exactly the bytes on disk.
                    while (input.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); dig.update(buf, 0, n); got += n
                        // Example: 32 MB received of a 64 MB total reports 0.5. The clamp keeps an
                        // understated total from passing 1.
                        if (total > 0) onProgress((got.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
            val sum = dig.digest().joinToString("") { "%02x".format(it) }
            // A blank expected hash skips verification. A mismatch deletes the file, so a corrupt
            // APK is never returned.
            if (u.sha256.isNotBlank() && !sum.equals(u.sha256, ignoreCase = true)) {
                f.delete(); throw IllegalStateException("The downloaded file is damaged. Please try again.")
            }
            f
        } finally { c.disconnect() }
    }

    /** True if allowed to install; otherwise opens the permission screen and returns false. */
    fun ensureInstallAllowed(ctx: Context): Boolean {
        // canRequestPackageInstalls exists only from Android O, so older versions return true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ctx.packageManager.canRequestPackageInstalls()) {
            // If the settings screen can't be opened, the error is swallowed and false is still
            // returned.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return false
        }
        return true
    }

    fun install(ctx: Context, apk: File) {
        // getUriForFile throws unless a provider with this authority covers the file's directory.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        // The read grant lets the installer open the content URI. NEW_TASK permits starting from a
        // non-activity context.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
