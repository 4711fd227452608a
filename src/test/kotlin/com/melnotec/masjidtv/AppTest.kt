/*
 * Robolectric UI tests that start MainActivity through ActivityScenario and read its Compose nodes
 * by text. Each test seeds state before launch: a saved Colombo masjid, edits saved on the TV, or
 * a shifted clock. It then drives the screens with clicks, typing and the remote's OK key.
 * Expected times come from Schedule.day for today in the masjid's zone, which is the same
 * computation the app uses, so the assertions hold on any run date. resetStatics runs after every
 * test so clock and style overrides do not leak into the next one.
 */
package com.melnotec.masjidtv

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start, first-run setup, city search, the Classic main display, TV settings and boot, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppTest {
    /**
     * Empty because ActivityScenario starts the activity; the rule only finds nodes and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetStatics()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun startWithASavedCityShowsTheMainDisplay() {
        // Saved before launch so MainActivity's first load finds a configured masjid and skips
        // setup.
        colomboRepo()
        launch()
        rule.waitFor("Masjid Al-Noor")
        assertFalse(rule.shows("Masjid TV  •  Setup"))
    }

    @Test
    fun bootReceiverIsDeclaredAndStartsMainActivity() {
        val ctx = app()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Confirms that the manifest registers the receiver for the boot broadcast.
        val receivers = ctx.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name }
        assertTrue(receivers.toString(), BootReceiver::class.java.name in receivers)
        // Called directly; Robolectric records the started activity instead of running it.
        BootReceiver().onReceive(ctx, boot)
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun setupWithANameAndCityStartsTheDisplayForThatCity() {
        launch()
        // Field 0 is the masjid name and field 2 the city search; field 1 is the masjid code.
        rule.type(0, "Masjid Al-Noor")
        rule.type(2, "colombo")
        rule.onNodeWithText("Colombo").performClick()
        rule.onNodeWithText("Selected city: Colombo, Sri Lanka").assertExists()
        rule.click("Save & start")
        rule.waitFor("Masjid Al-Noor")
        // A fresh Repo reads back what setup saved, so the expected times follow the saved city.
        val d = today(Repo(app()).load())
        for (i in 0..5) assertTrue(time(d.azan[i]), rule.showsTime(d.azan[i]))
    }

    @Test
    fun setupAsksForWhatIsMissing() {
        launch()
        // With nothing entered, each button reports the one thing it needs.
        rule.click("Save & start")
        rule.waitFor("Please pick a city first")
        rule.click("Sync now")
        rule.waitFor("Enter the Masjid code first")
    }

    @Test
    fun citySearchByCityOrCountry() {
        launch()
        // A single letter gives no results, only the hint.
        rule.type(2, "c")
        rule.onNodeWithText("Results appear here.").assertExists()
        rule.type(2, "birmingham")
        rule.onAllNodesWithText("Birmingham")[0].performClick()     // the largest first
        rule.onNodeWithText("Selected city: Birmingham, United Kingdom").assertExists()
        // Searching by country lists that country's cities.
        rule.type(2, "united kingdom")
        rule.onNodeWithText("London").assertExists()
        rule.type(2, "zzqx")
        rule.onNodeWithText("No match", substring = true).assertExists()
    }

    @Test
    fun classicDisplayShowsTheDayThenIqamahThenPrayerAndOkOpensSetup() {
        val repo = colomboRepo()
        repo.saveEdits(JSONObject().put("layout", 0))
        val cfg = repo.load()
        val d = today(cfg)
        // Ten minutes (600 s) before the Asr Azan, index 3, so the countdown reads about 10
        // minutes.
        clockAt(cfg, d.azan[3] * 60 - 600)
        val scenario = launch()
        rule.waitFor("Masjid Al-Noor")
        val date = LocalDate.now(cfg.zone)
        for (text in listOf("COLOMBO  •  SRI LANKA", date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)),
                hijri(date, 0), "NEXT AZAN", "REMINDER"))
            assertTrue(text, rule.shows(text))
        // The countdown may already have ticked below 10:00 by the time it is read.
        assertTrue(rule.shows("in 09:", substring = true) || rule.shows("in 10:00"))
        for (i in 0..5) assertTrue(time(d.azan[i]), rule.showsTime(d.azan[i]))
        // Index 1 is Sunrise, which has no Iqamah.
        for (i in listOf(0, 2, 3, 4, 5)) assertTrue(time(d.iq[i]), rule.showsTime(d.iq[i]))
        scenario.screenshot("classic")

        // The test steps the clock through each phase: 30 s after the Azan, 5 s after the Iqamah,
        // then 5 s after the prayer's minutes end.
        clockAt(cfg, d.azan[3] * 60 + 30)
        rule.waitFor("AZAN HAS BEEN CALLED")
        assertTrue(rule.shows("IQAMAH IN"))
        clockAt(cfg, d.iq[3] * 60 + 5)
        rule.waitFor("PRAYER IS IN PROGRESS")
        clockAt(cfg, d.iq[3] * 60 + cfg.prayerMinutes * 60 + 5)
        rule.waitFor("NEXT AZAN")

        scenario.pressOk()
        rule.waitFor("Masjid TV  •  Setup")
    }

    @Test
    fun tvSettingsSaveUseTheWebSettingsAgainAndCancel() {
        val repo = colomboRepo()
        val d = today(repo.load())
        val scenario = launch()
        rule.waitFor("Masjid Al-Noor")
        scenario.pressOk()
        rule.click("TV settings: times, Jumu'ah, Ramadan…")
        rule.waitFor("TV settings")
        rule.onAllNodesWithText("►")[3].performClick()                 // Choice: Asr → Hanafi
        rule.onNodeWithText("Hanafi").assertExists()
        rule.onAllNodesWithText("+")[0].performScrollTo().performClick() // NumStepper: Fajr +1 min
        // Dhuhr is index 2; its Auto toggle fixes it at today's Dhuhr time, which +5 then moves 5
        // minutes later.
        rule.onAllNodesWithText("Auto")[2].performScrollTo().performClick() // Dhuhr → Fixed at today's time
        rule.onNodeWithText("+5").performScrollTo().performClick()       // TimeStepper: 5 minutes later
        rule.click("Jumu'ah & Ramadan")
        rule.click("None")                                                   // Khutbah: none → a time
        rule.click("Notices")
        rule.type(0, "Eid prayer at 7:00")
        rule.click("Add notice")
        rule.type(0, "Janazah after Asr")
        rule.click("Add notice")
        // The second Delete removes the second notice, so only the Eid notice remains.
        rule.onAllNodesWithText("Delete")[1].performClick()
        assertFalse(rule.shows("Janazah after Asr"))
        rule.click("Save")
        rule.click("Save & start")
        rule.waitFor("Masjid Al-Noor")
        val saved = repo.load()
        // 2 is the Hanafi Asr factor chosen above.
        assertEquals(2, saved.asrFactor)
        assertEquals(d.azan[2], saved.jumuahKhutbah)
        assertTrue(rule.showsTime(d.azan[2] + 5))
        assertTrue(rule.showsTime(d.azan[0] + 1))
        assertTrue(rule.shows("Eid prayer at 7:00"))

        scenario.pressOk()
        rule.click("TV settings: times, Jumu'ah, Ramadan…")
        // The Sunrise toggle is flipped and then cancelled, so its fixed time must stay -1.
        rule.onAllNodesWithText("Auto")[1].performScrollTo().performClick()
        rule.click("Cancel")
        assertEquals(-1, repo.load().azanFixed[1])

        rule.click("TV settings: times, Jumu'ah, Ramadan…")
        // Drops the TV's edits, so the display goes back to the unshifted Dhuhr time.
        rule.click("Use the web settings again")
        assertFalse(repo.hasLocalEdits)
        rule.click("Save & start")
        rule.waitFor("Masjid Al-Noor")
        assertTrue(rule.showsTime(d.azan[2]))
        assertFalse(rule.showsTime(d.azan[2] + 5))
    }
}
