/*
 * Starts the app with nothing saved, waits for the setup screen and writes it to start.png, the
 * screenshot the README uses.
 */
package com.melnotec.masjidtv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start: the launcher opens MainActivity; the screen is written to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // With no saved masjid, the first screen is setup.
        rule.waitFor("Masjid TV  •  Setup")
        scenario.screenshot("start")
    }
}
