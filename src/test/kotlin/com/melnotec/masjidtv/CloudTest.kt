/*
 * Robolectric tests of cloud sync against stubs/server.py, run as a child process by StubServer.
 * Creating the server sets masjidtv.server, so serverUrl sends the app's requests to it. A masjid
 * is one JSON file in the server's data folder, and closing the server mid-test stands in for a
 * lost connection. Some tests call repo.sync directly under runBlocking; the others go through the
 * setup, pair and main screens. The cloud() config fixes Fajr and Dhuhr so a synced display is
 * easy to recognise by those two times.
 */
package com.melnotec.masjidtv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Cloud sync by masjid code, the offline copy, local edits, phone linking and automatic updates, against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CloudTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and data folder.
     */
    private val server = StubServer()

    /**
     * The server is closed first, then resetStatics clears the property that points at it.
     */
    @After fun tearDown() { server.close(); resetStatics() }

    /** A masjid as its web account keeps it: fixed Fajr 5:01 AM and Dhuhr 12:11 PM. */
    private fun cloud(name: String, updated: Long = 100) = JSONObject().put("name", name).put("city", "Colombo")
        .put("cc", "LK").put("tz", "Asia/Colombo").put("layout", 0).put("settingsUpdated", updated)
        .put("azanFixed", JSONArray(listOf(301, -1, 731, -1, -1, -1)))

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun syncNowThenSaveAndStartShowsTheCloudMasjid() {
        server.masjid("ABC", cloud("Cloud Masjid"))
        launch()
        // Typed in lower case; the test expects it to find the masjid stored as ABC.
        rule.type(1, "abc")
        rule.click("Sync now")
        rule.waitFor("Synced – the new times are saved on this TV", substring = true)
        rule.click("Save & start")
        rule.waitFor("Cloud Masjid")
        // 301 and 731 are the fixed Fajr and Dhuhr from cloud().
        assertTrue(rule.showsTime(301) && rule.showsTime(731))
    }

    @Test
    fun syncErrorsAreShownAndSaveAndStartGoesOnWithACity() {
        // The file marks the account inactive, which the app reports as switched off.
        server.masjid("OFF", cloud("Closed"), active = false)
        launch()
        rule.type(1, "NOPE")
        rule.click("Sync now")
        rule.waitFor("Could not sync: Masjid code not found")
        rule.type(1, "OFF")
        rule.click("Sync now")
        rule.waitFor("Could not sync: This masjid account is switched off")
        // With the process gone, requests fail to connect, which the app reports as no internet.
        server.close()
        rule.click("Sync now")
        rule.waitFor("Could not sync: No internet connection")
        // A failed sync does not stop setup from going on with a city.
        rule.type(0, "Local Masjid")
        rule.type(2, "colombo")
        rule.onNodeWithText("Colombo").performClick()
        rule.click("Save & start")
        rule.waitFor("Local Masjid")
    }

    @Test
    fun theSyncedCopyKeepsWorkingOfflineForItsOwnCodeOnly() {
        server.masjid("ABC", cloud("Cloud Masjid"))
        val repo = colomboRepo("Local Masjid").apply { code = "ABC" }
        // sync returns null on success and the error text otherwise.
        assertNull(runBlocking { repo.sync() })
        server.close()
        val offline = launch()
        rule.waitFor("Cloud Masjid")
        assertTrue(rule.showsTime(731))
        offline.close()
        // With a different code, the saved copy is ignored and the local setup is shown.
        repo.code = "XYZ"
        launch()
        rule.waitFor("Local Masjid")
        assertFalse(rule.shows("Cloud Masjid"))
    }

    @Test
    fun localEditsWinUntilTheCloudIsNewer() {
        server.masjid("ABC", cloud("Cloud Masjid"))
        val repo = colomboRepo().apply { code = "ABC" }
        runBlocking { repo.sync() }
        repo.saveEdits(JSONObject().put("name", "Edited on the TV"))
        assertEquals("Edited on the TV", repo.load().name)
        // updated is in seconds, 60 s ahead, so the web copy is newer than the TV edit; the
        // default of 100 is older.
        server.masjid("ABC", cloud("Saved on the web", updated = System.currentTimeMillis() / 1000 + 60))
        assertNull(runBlocking { repo.sync() })
        assertEquals("Saved on the web", repo.load().name)
        // The test expects the local edits to stay stored even though the newer cloud values are
        // shown.
        assertTrue(repo.hasLocalEdits)
    }

    /** The digits on the pair screen, less the steps' numbers 1, 2 and 3 before them. */
    private fun pinOnScreen(): String = rule.onAllNodes(SemanticsMatcher("a digit") {
        // Keeps nodes whose text is a single digit; each digit of the pin is its own node, and
        // they are joined in tree order.
        it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.matches(Regex("\\d")) == true
    }).fetchSemanticsNodes().joinToString("") { it.config[SemanticsProperties.Text].single().text }.removePrefix("123")

    @Test
    fun linkWithPhoneCodeStoresTheCodeSyncsAndStarts() {
        server.masjid("ABC", cloud("Cloud Masjid"))
        launch()
        rule.click("Link with phone code")
        rule.waitUntil(15_000) { pinOnScreen().length == 6 }
        val first = pinOnScreen()
        rule.click("New code")
        // New code must replace the pin with a different one.
        rule.waitUntil(15_000) { pinOnScreen().length == 6 && pinOnScreen() != first }
        // The test plays the phone by calling the stub's link endpoint with the pin and a
        // lower-case code.
        assertTrue(server.get("/api/pair.php?a=link&pin=${pinOnScreen()}&code=abc").getBoolean("ok"))
        // This wait is longer than the usual 15 s default.
        rule.waitFor("Cloud Masjid", ms = 30_000)
        assertEquals("ABC", Repo(app()).code)
    }

    @Test
    fun linkWithoutInternetSaysSo() {
        server.close()
        launch()
        rule.click("Link with phone code")
        rule.waitFor("No internet connection. Connect this TV to the internet", substring = true)
    }

    @Test
    fun automaticUpdatesSyncAtStartOnlyWhenOn() {
        server.masjid("ABC", cloud("Cloud Masjid"))
        val repo = colomboRepo("Local Masjid").apply { code = "ABC" }
        val off = launch()
        rule.waitFor("Local Masjid")
        // A lastSync of 0 shows no sync ran while automatic updates were off.
        assertEquals(0L, repo.lastSync)
        off.close()
        // Turned on before a second launch, so the start-up sync replaces the local name.
        repo.autoSync = true
        launch()
        rule.waitFor("Cloud Masjid")
    }

    @Test
    fun aFailedAutomaticSyncShowsItsErrorOnTheTicker() {
        // NOPE is not on the server, so the start-up sync fails and its error reaches the main
        // display.
        colomboRepo().apply { code = "NOPE"; autoSync = true }
        launch()
        rule.waitFor("Could not sync: Masjid code not found")
    }
}
