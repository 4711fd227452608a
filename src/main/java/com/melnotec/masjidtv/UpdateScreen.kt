/*
 * Runs an app-update flow on a TV screen: it checks for a newer build as soon as it opens, shows
 * the build's name, size and notes, downloads it with a progress bar, then passes the file to the
 * installer. One UState value decides which text and which buttons appear. Coroutines from
 * rememberCoroutineScope change that value when a check or download finishes or fails. The
 * downloaded file is kept in apk, and Install now only calls install after ensureInstallAllowed
 * returns true.
 */
package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import java.io.File

/** Screen that checks for, downloads and installs app updates. */
@Composable
fun UpdateScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at CHECKING, so the first frame shows the checking text before the LaunchedEffect
    // below calls check().
    var state by remember { mutableStateOf(UState.CHECKING) }
    // A successful check overwrites this, and null means up to date. A failed check or download
    // leaves it unchanged, which is how the ERROR state can still offer Download & install.
    var upd by remember { mutableStateOf<AppUpdate?>(null) }
    var errorMsg by remember { mutableStateOf("") }
    // Treated as a fraction of the whole download: 0.42 shows "42%" and fills 42% of the progress
    // track.
    var progress by remember { mutableFloatStateOf(0f) }
    var apk by remember { mutableStateOf<File?>(null) }
    var note by remember { mutableStateOf("") }

    // Clears the old error and note before launching. An IOException becomes a connectivity
    // message, and any other exception shows its own message, or "Could not check" if it has none.
    fun check() {
        state = UState.CHECKING; errorMsg = ""; note = ""
        scope.launch {
            try {
                val u = Updater.check()
                upd = u
                // Updater.check returning null is read as "no newer version".
                state = if (u == null) UState.UP_TO_DATE else UState.AVAILABLE
            } catch (e: Exception) {
                errorMsg = if (e is java.io.IOException) "No internet connection. Connect the TV to the internet and try again."
                           else (e.message ?: "Could not check")
                state = UState.ERROR
            }
        }
    }
    // The Unit key runs the check once, when the screen enters composition, and not on every
    // recomposition.
    LaunchedEffect(Unit) { check() }

    Scaled {
        Box(Modifier.fillMaxSize()) {
            IslamicBackground(glow = 1.3f)
            Column(
                Modifier.fillMaxSize().padding(horizontal = d(110), vertical = d(70)),
                verticalArrangement = Arrangement.spacedBy(d(20)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("App update", style = serif(sp(70)))
                Text("Installed version  1.1.1  (build 3)",
                    style = sans(sp(30), C.muted))
                Spacer(Modifier.height(d(10)))

                when (state) {
                    UState.CHECKING ->
                        Text("Checking for a newer version…", style = sans(sp(38), C.goldLight, FontWeight.Medium))

                    UState.UP_TO_DATE -> {
                        Text("✓  You have the latest version.", style = serif(sp(48), C.goldLight))
                        Text("Nothing to update.", style = sans(sp(30), C.muted))
                    }

                    // upd!! holds because AVAILABLE is set only when the check returned non-null,
                    // and DOWNLOADING is reached only through the button that reads upd!!.
                    UState.AVAILABLE, UState.DOWNLOADING, UState.READY -> {
                        val u = upd!!
                        Text("A new version is available:  ${u.name}", style = serif(sp(50), C.goldLight))
                        // Bytes are divided by 1,048,576 and shown to one decimal, so 5,242,880
                        // shows "5.0 MB". A size of zero or less hides the line.
                        if (u.size > 0) Text("Download size  ${"%.1f".format(u.size / 1_048_576.0)} MB",
                            style = sans(sp(28), C.muted))
                        if (u.notes.isNotBlank()) Text("What's new", style = sans(sp(26), C.gold, FontWeight.Bold))
                        if (u.notes.isNotBlank()) Text(u.notes, style = sans(sp(30), C.cream), maxLines = 8)
                        if (state == UState.DOWNLOADING) {
                            Spacer(Modifier.height(d(6)))
                            Text("Downloading…  ${(progress * 100).toInt()}%",
                                style = sans(sp(32), C.goldLight, FontWeight.Medium))
                            // The track takes 70% of the column width, and the inner box fills the
                            // progress fraction of that track.
                            Box(Modifier.fillMaxWidth(0.7f).height(d(16)).clip(RoundedCornerShape(50))
                                .background(Color(0x33FFFFFF))) {
                                Box(Modifier.fillMaxWidth(progress).height(d(16)).background(goldBrush))
                            }
                        }
                        if (state == UState.READY)
                            Text("Downloaded. Press “Install now”, then confirm on the screen that appears.",
                                style = sans(sp(30), C.goldLight, FontWeight.Medium))
                    }

                    UState.ERROR ->
                        Text(errorMsg, style = sans(sp(34), Color(0xFFFFB4A2), FontWeight.Medium))
                }

                if (note.isNotEmpty()) Text(note, style = sans(sp(28), C.goldLight))

                // A weighted spacer takes the leftover height, which pins the buttons and footer
                // to the bottom.
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(d(20)), verticalAlignment = Alignment.Top) {
                    // After a failed check with no known update, only Check again and Back are
                    // shown.
                    if (state == UState.AVAILABLE || (state == UState.ERROR && upd != null)) {
                        UBtn("Download & install", primary = true) {
                            val u = upd!!
                            // Resetting progress makes a retry start with an empty bar.
                            state = UState.DOWNLOADING; progress = 0f; note = ""
                            scope.launch {
                                try {
                                    // apk is stored before state becomes READY, so Install now
                                    // always finds a file in the normal flow.
                                    apk = Updater.download(ctx, u) { progress = it }
                                    state = UState.READY; note = ""
                                } catch (e: Exception) {
                                    errorMsg = if (e is java.io.IOException)
                                        "Download interrupted. Check the internet and try again."
                                    else (e.message ?: "Download failed")
                                    state = UState.ERROR
                                }
                            }
                        }
                    }
                    if (state == UState.READY) {
                        UBtn("Install now", primary = true) {
                            // When install is not yet allowed, the note asks the user to grant it
                            // and press again. The note stays until the next check or download
                            // clears it.
                            if (Updater.ensureInstallAllowed(ctx)) {
                                apk?.let { Updater.install(ctx, it) }
                            } else {
                                note = "Allow “Install unknown apps” for Masjid TV on the screen that opened, then come back and press Install now again."
                            }
                        }
                    }
                    // In ERROR this can appear beside Download & install, so the user can either
                    // retry the download or check again.
                    if (state == UState.UP_TO_DATE || state == UState.ERROR)
                        UBtn("Check again", primary = false) { check() }
                    UBtn("Back", primary = false) { onClose() }
                }
                Text("Your masjid's saved times and settings are kept when the app updates.",
                    style = sans(sp(24), C.muted))
            }
        }
    }
}

/**
 * Pill-shaped button that changes its fill, border width and border colour when it has focus, so
 * the remote's current selection is visible. onFocusChanged comes before clickable, so it reports
 * the focus of the clickable target.
 */
@Composable
private fun UBtn(text: String, primary: Boolean, onClick: () -> Unit) {
    // True while this button holds focus; it drives the brighter fill and the thick white border.
    var f by remember { mutableStateOf(false) }
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (primary) (if (f) C.goldLight else C.gold)
                        else Color(if (f) 0x66FFFFFF else 0x33FFFFFF))
            .border(if (f) d(4) else d(1), if (f) Color.White else C.gold.copy(alpha = 0.5f), RoundedCornerShape(50))
            .onFocusChanged { f = it.isFocused }.clickable(onClick = onClick)
            .padding(horizontal = d(44), vertical = d(16)),
    ) { Text(text, style = sans(sp(30), if (primary) C.green1 else C.cream, FontWeight.Bold)) }
}
