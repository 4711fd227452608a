/*
 * Robolectric tests of the main display's two layouts, its Iqamah and prayer styles, Jumu'ah and
 * Ramadan, at full HD unless a test overrides the size. start() saves the test's settings on a
 * Colombo masjid and computes that day's schedule from the same config. It then moves the app
 * clock to a chosen second and launches, returning the scenario and the schedule so expected times
 * match what the app computes. Loops close each scenario before the next launch, and every case
 * saves a screenshot.
 */
package com.melnotec.masjidtv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Classic and Mihrab layouts, the Iqamah and prayer styles and Ramadan times, on a 1920x1080 screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class LayoutTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetStatics()

    /** Starts the app for a Colombo masjid with [settings] saved on the TV, its clock at [at] seconds of today
     *  (of the coming Friday with [friday]). */
    private fun start(settings: JSONObject, friday: Boolean = false, at: (DaySched) -> Int): Pair<ActivityScenario<MainActivity>, DaySched> {
        val repo = colomboRepo()
        repo.saveEdits(settings)
        val cfg = repo.load()
        // nextOrSame keeps today when today is already a Friday.
        val day = LocalDate.now(cfg.zone).let { if (friday) it.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)) else it }
        val d = Schedule.day(day, cfg)
        // Passing the day lets clockAt move the clock by whole days as well as seconds.
        clockAt(cfg, at(d), day)
        return ActivityScenario.launch(MainActivity::class.java) to d
    }

    @Test
    fun bothLayoutsShowTheDayAndTheNextAzan() {
        // Layout 0 is Classic and 1 is Mihrab.
        for ((layout, name) in listOf(0 to "classic", 1 to "mihrab")) {
            val (scenario, d) = start(JSONObject().put("layout", layout)) { it.azan[3] * 60 - 600 }
            rule.waitFor("NEXT AZAN")
            for (i in 0..5) assertTrue("$name ${time(d.azan[i])}", rule.showsTime(d.azan[i]))
            assertTrue(rule.shows("in 09:", substring = true) || rule.shows("in 10:00"))
            // Only the Classic layout shows the "PRAYER" heading.
            assertTrue(name, rule.shows("PRAYER") == (layout == 0))   // the Classic table's heading
            scenario.screenshot("$name-1920x1080")
            // Closed so the next launch is the only activity whose nodes are matched.
            scenario.close()
        }
    }

    @Test
    fun fridayShowsTheKhutbahTimeAndNoteInBothLayouts() {
        for (layout in 0..1) {
            // 12 × 60 + 20 = 740 minutes, shown as 12:20 PM.
            val settings = JSONObject().put("layout", layout).put("jumuahKhutbah", 12 * 60 + 20)
                .put("jumuahNote", "Khutbah in Arabic and English")
            // Forty minutes before Friday's Dhuhr Azan.
            val (scenario, _) = start(settings, friday = true) { it.azan[2] * 60 - 40 * 60 }
            rule.waitFor("Khutbah 12:20 PM  •  Khutbah in Arabic and English")
            scenario.screenshot("friday-layout$layout")
            scenario.close()
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    fun mihrabOnA720pScreen() {
        // ramadanMode 1 turns the Ramadan times on whatever the Hijri month.
        val (scenario, _) = start(JSONObject().put("layout", 1).put("ramadanMode", 1)) { it.azan[2] * 60 - 600 }
        rule.waitFor("NEXT AZAN")
        scenario.screenshot("mihrab-ramadan-1280x720")
    }

    @Test
    fun theDisplayTabSwitchesTheLayout() {
        // No layout is saved, so the new-TV default applies.
        val (scenario, _) = start(JSONObject()) { it.azan[3] * 60 - 600 }
        rule.waitFor("NEXT AZAN")
        assertFalse(rule.shows("PRAYER"))                          // a new TV starts on Mihrab
        scenario.pressOk()
        rule.onNodeWithText("TV settings: times, Jumu'ah, Ramadan…").performClick()
        rule.onAllNodesWithText("Display")[0].performClick()
        // The first ► is the layout choice on the Display tab.
        rule.onAllNodesWithText("►")[0].performClick()
        rule.onNodeWithText("Classic").assertExists()
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Save & start").performClick()
        rule.waitFor("PRAYER")
    }

    @Test
    fun everyIqamahStyleShowsTheTimeLeftInBothLayouts() {
        // Every Iqamah style in both layouts, for 2 × IQ_STYLE_NAMES.size launches.
        for (layout in 0..1) for (style in IQ_STYLE_NAMES.indices) {
            val (scenario, _) = start(JSONObject().put("layout", layout).put("iqStyle", style)) { it.azan[3] * 60 + 30 }
            // 15 minutes after the Azan less 30 s: 14:30 left, counting down
            if (style == 2) {
                rule.waitFor("MINUTES")
                assertTrue(rule.shows("1") && rule.shows("4"))
            } else rule.waitFor("14:", substring = true)
            // Spaces become dashes in the file names.
            scenario.screenshot("iqamah-${IQ_STYLE_NAMES[style].replace(' ', '-')}-layout$layout")
            scenario.close()
        }
    }

    @Test
    fun everyPrayerStyleShowsProgressThenTheDisplayReturns() {
        for (style in PRAYER_STYLE_NAMES.indices) {
            val (scenario, d) = start(JSONObject().put("prayerStyle", style)) { it.iq[3] * 60 + 5 }
            // Style 2 splits the heading into two text nodes.
            if (style == 2) rule.waitUntil(10_000) { rule.shows("PRAYER IS") && rule.shows("IN PROGRESS") }
            else rule.waitFor("PRAYER IS IN PROGRESS")
            assertTrue(rule.shows("Screen returns in", substring = true))
            scenario.screenshot("prayer-${PRAYER_STYLE_NAMES[style].replace(' ', '-')}")
            clockAt(Repo(app()).load(), d.iq[3] * 60 + 2 * 60 + 5)   // prayerMinutes is 2 by default
            rule.waitFor("NEXT AZAN")
            scenario.close()
        }
    }

    @Test
    fun ramadanAlwaysOnShowsItsTimesInBothLayouts() {
        for (layout in 0..1) {
            val (scenario, d) = start(JSONObject().put("layout", layout).put("ramadanMode", 1)) { it.azan[2] * 60 - 600 }
            // The !! cannot fail, because ramadanMode 1 gives info on any date.
            val info = Ramadan.info(d.date, Repo(app()).load(), d)!!
            rule.waitFor("NEXT AZAN")
            // Classic shows each time alone ("h:mm"); Mihrab shows one line joining all three.
            if (layout == 0) for (min in listOf(info.suhoorMin, info.iftarMin, info.taraweehMin)) assertTrue(rule.shows(fmt12(min)))
            else rule.onNodeWithText("Suhoor ${time(info.suhoorMin)}  ∥  Iftar ${time(info.iftarMin)}  ∥  Tarawih ${time(info.taraweehMin)}").assertExists()
            scenario.close()
        }
    }
}
