/*
 * Builds the TV app's UI as a small screen switch keyed by a string, over one MasjidConfig loaded
 * from Repo. The first screen is setup unless the saved config is already configured. After that,
 * only the screens' callbacks change screens, and each one reloads the config first so the display
 * shows what was just saved or synced. A LaunchedEffect loop syncs from the cloud at start and
 * every 6 hours, and passes any error text to the main display. Places is initialised before the
 * Repo is made or the UI composed.
 */
package com.melnotec.masjidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** The TV app: setup until a city or code gives a configured masjid, then the main display. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Places.init(this)
        val repo = Repo(this)
        setContent {
            var cfg by remember { mutableStateOf(repo.load()) }
            // Chosen once from the first load; a later change to cfg.configured does not move the
            // screen by itself.
            var screen by remember { mutableStateOf(if (cfg.configured) "main" else "setup") }
            var syncNote by remember { mutableStateOf("") }
            fun reload() { cfg = repo.load() }
            // Automatic updates: at start-up and every 6 hours while ON and a code is set.
            LaunchedEffect(Unit) {
                // The loop starts once because the effect is keyed on Unit. It rechecks autoSync
                // and the code each round, so switching them on waits for the next wake-up.
                while (true) {
                    if (repo.autoSync && repo.code.isNotEmpty()) {
                        val error = repo.sync()
                        // A non-null result is the error text; a successful sync clears the note.
                        syncNote = error?.let { "Could not sync: $it" } ?: ""
                        // Only a successful sync reloads, so a failed one keeps the config already
                        // on screen.
                        if (error == null) reload()
                    } else syncNote = ""
                    // 6 × 60 × 60 × 1000 = 21,600,000 ms.
                    delay(6 * 60 * 60 * 1000L)
                }
            }
            // Any value not listed, including "main", falls to the display. In onLinked, cfg is
            // read after reload(), so the choice between main and setup uses the freshly loaded
            // config.
            when (screen) {
                "setup" -> SettingsScreen(repo, onDone = { reload(); screen = "main" }, onSynced = { reload() },
                    onEditTimes = { screen = "tv" }, onPair = { screen = "pair" }, onUpdate = { screen = "update" })
                "tv" -> TvSettings(repo) { reload(); screen = "setup" }
                "pair" -> PairScreen(repo, onLinked = { reload(); screen = if (cfg.configured) "main" else "setup" },
                    onManual = { screen = "setup" })
                "update" -> UpdateScreen { screen = "setup" }
                else -> MasjidApp(cfg, { screen = "setup" }, syncNote)
            }
        }
    }
}
