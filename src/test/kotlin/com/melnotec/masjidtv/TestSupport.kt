/*
 * Shared helpers for the Robolectric and plain tests. They seed a Colombo masjid and move the
 * app's clock through Dev.offsetSec, then put the static overrides back after each test. Short
 * ComposeTestRule calls find, type, click and wait on nodes by text, and scenario extensions press
 * the remote's OK key and save screenshots. StubServer starts stubs/server.py and points the app
 * at it through the masjidtv.server property.
 */
package com.melnotec.masjidtv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/** The app's context, with the places loaded as MainActivity loads them. */
fun app(): Context = ApplicationProvider.getApplicationContext<Context>().also { Places.init(it) }

/** A Repo with a masjid saved for Colombo, as first-run setup leaves it. */
fun colomboRepo(name: String = "Masjid Al-Noor"): Repo =
    Repo(app()).apply { localName = name; localCity = "Colombo|LK"; autoSync = false }

/**
 * Today in the masjid's zone, computed the same way the app computes it.
 */
fun today(cfg: MasjidConfig): DaySched = Schedule.day(LocalDate.now(cfg.zone), cfg)

/** Moves the app's clock to [sec] seconds into [day] (today unless given), in the masjid's zone. */
fun clockAt(cfg: MasjidConfig, sec: Int, day: LocalDate = LocalDate.now(cfg.zone)) {
    // For example, with today's day, sec = 3600 and the time now 10:00 (36,000 s), the offset is
    // 3600 − 36,000 = −32,400, which puts the clock at 1:00 AM. A later day adds 86,400 for each
    // day.
    Dev.offsetSec = ChronoUnit.DAYS.between(LocalDate.now(cfg.zone), day) * 86400 +
        sec - ZonedDateTime.now(cfg.zone).toLocalTime().toSecondOfDay()
}

/** Puts back the static knobs that a test may have turned. */
fun resetStatics() {
    Dev.offsetSec = 0; Dev.iqStyle = -1; Dev.prayerStyle = -1; Dev.layout = -1
    // Once cleared, serverUrl returns URLs unchanged.
    System.clearProperty("masjidtv.server")
}

/** "h:mm" and "AM"/"PM" of a minute of the day, as the screens show them. */
fun time(min: Int) = fmt12(min) + " " + ampm(min)

/** Clicks the node with [text], scrolled into view where it sits in a scrolling column. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** Types [text] into the [field]-th text field on screen. */
fun ComposeTestRule.type(field: Int, text: String) = onAllNodes(hasSetTextAction())[field].performTextReplacement(text)

/**
 * True when any node matches, so duplicates pass; without substring the whole text must match.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** A time as the Classic table ("h:mm" beside "AM") or the Mihrab tiles ("h:mm AM") show it. */
fun ComposeTestRule.showsTime(min: Int) = shows(fmt12(min)) || shows(time(min))

/**
 * waitUntil throws if the text has not appeared within ms.
 */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false, ms: Long = 15_000) =
    waitUntil(ms) { shows(text, substring) }

/** Presses OK on the remote. */
fun ActivityScenario<MainActivity>.pressOk() = onActivity {
    // A key down and then a key up, as a real press sends.
    it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
    it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
}

/** Writes what the window shows to target/screenshots/[name].png. */
fun ActivityScenario<MainActivity>.screenshot(name: String) = onActivity {
    val decor = it.window.decorView
    // The bitmap is sized to the whole window.
    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bmp))
    // The masjidtv.screenshot.dir property can override the folder.
    val dir = File(System.getProperty("masjidtv.screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
    File(dir, "$name.png").outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
}

/** stubs/server.py on a free port with a fresh data folder; the app is pointed at it. */
class StubServer : AutoCloseable {
    val data: File = Files.createTempDirectory("masjidtv").toFile()
    /**
     * Port 0 lets the system choose a free port; the script path is relative to the working
     * directory.
     */
    private val process = ProcessBuilder("python3", "stubs/server.py", "0", data.path).start()
    /**
     * Blocks until the server prints its first line, and takes the last space-separated word as
     * the port.
     */
    val base = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')

    /**
     * Set on construction, so every request made after that goes to this server.
     */
    init { System.setProperty("masjidtv.server", base) }

    /**
     * One file per code; writing it again replaces the masjid.
     */
    fun masjid(code: String, config: JSONObject, active: Boolean = true) =
        File(data, "$code.json").writeText(JSONObject().put("active", active).put("config", config).toString())

    fun get(path: String) = JSONObject(URL(base + path).readText())

    /**
     * Waits for the process to exit so the port and files are released.
     */
    override fun close() { process.destroy(); process.waitFor() }
}
