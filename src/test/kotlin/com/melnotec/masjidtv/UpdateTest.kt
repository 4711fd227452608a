/*
 * Runs the app-update flow end to end under Robolectric: each test writes build files into the
 * StubServer's data folder, launches MainActivity, opens the update screen from setup and waits
 * for on-screen text. Tests call publish before openUpdate so the check finds the build. The
 * server field is replaced when a test restarts it, and tearDown closes whichever server is
 * current and resets statics so no state carries into the next test.
 */
package com.melnotec.masjidtv

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** App update through UpdateScreen (opened from setup) against the update stand-in in stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var server = StubServer()
    /**
     * A getter rather than a stored value, so it reads server.data again on each use and still
     * points at the right folder after the server is replaced.
     */
    private val builds get() = File(server.data, "builds").apply { mkdirs() }
    /**
     * 2 × 1,048,576 = 2,097,152 bytes, which the screen shows as "2.0 MB". The values repeat 0 to
     * 250, so changing any single byte alters the content.
     */
    private val bytes = ByteArray(2 * 1_048_576) { (it % 251).toByte() }

    @After fun tearDown() { server.close(); resetStatics() }

    private fun publish(code: Int) {
        // Each build is an APK plus a JSON sidecar holding its code, version name and notes.
        File(builds, "MasjidTV-$code.apk").writeBytes(bytes)
        File(builds, "MasjidTV-$code.apk.json").writeText(JSONObject().put("code", code).put("name", "1.2.0")
            .put("notes", "A calmer Iqamah countdown").toString())
    }


    private fun openUpdate() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.click("App update  (v1.1.1)")
    }

    /**
     * Robolectric's nextStartedActivity takes the oldest recorded started intent off the queue, so
     * each call returns a different launch.
     */
    private fun started(): Intent = shadowOf(app() as Application).nextStartedActivity

    @Test
    fun noNewerBuildMeansUpToDate() {
        // Build 3 does not count as newer, while build 4 in the next test does.
        publish(3)
        openUpdate()
        rule.waitFor("You have the latest version.", substring = true)
    }

    @Test
    fun aNewerBuildDownloadsVerifiesAndInstalls() {
        publish(4)
        openUpdate()
        rule.waitFor("A new version is available:  1.2.0")
        assertTrue(rule.shows("Download size  2.0 MB") && rule.shows("A calmer Iqamah countdown"))
        rule.click("Download & install")
        rule.waitFor("Downloaded. Press “Install now”", substring = true)
        val apk = File(app().cacheDir, "updates/MasjidTV-4.apk")
        assertTrue(apk.readBytes().contentEquals(bytes))

        // With installs disallowed, Install now opens the unknown-sources settings page. Once they
        // are allowed, it sends ACTION_VIEW with a FileProvider URI for the cached APK.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
        rule.click("Install now")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        rule.waitFor("Allow “Install unknown apps”", substring = true)

        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        rule.click("Install now")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("content://com.melnotec.masjidtv.fileprovider/updates/MasjidTV-4.apk", view.data.toString())
    }

    @Test
    fun aDamagedDownloadIsRefusedAndRemoved() {
        publish(4)
        openUpdate()
        rule.waitFor("A new version is available:  1.2.0")
        // The APK is overwritten after the screen has read the build details, so the downloaded
        // bytes no longer match the build that was offered.
        File(builds, "MasjidTV-4.apk").writeBytes(bytes.copyOf().also { it[0] = 99 })
        rule.click("Download & install")
        rule.waitFor("The downloaded file is damaged. Please try again.")
        assertEquals(0, File(app().cacheDir, "updates").listFiles()!!.size)
    }

    @Test
    fun noServerThenCheckAgainAndBack() {
        server.close()
        openUpdate()
        rule.waitFor("No internet connection. Connect the TV", substring = true)
        // Assigned to the field so that tearDown closes this new server.
        server = StubServer()
        rule.click("Check again")
        rule.waitFor("You have the latest version.", substring = true)
        rule.click("Back")
        rule.waitFor("Masjid TV  •  Setup")
    }

    @Test
    fun aSyncedConfigAnnouncesTheNewVersionOnTheTicker() {
        // The version reaches the app through the synced masjid config, so the ticker on the main
        // screen shows it without the update screen being opened.
        server.masjid("ABC", JSONObject().put("name", "Cloud Masjid").put("city", "Colombo").put("cc", "LK")
            .put("latestApp", JSONObject().put("code", 5).put("name", "1.3.0")))
        val repo = colomboRepo().apply { code = "ABC" }
        runBlocking { repo.sync() }
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitFor("A new version of Masjid TV (1.3.0) is available", substring = true)
    }
}
