/*
 * Shows a search field and a scrolling list of places matching the typed text, and calls onPick
 * with the row the user clicks. The query lives only in this composable, and results come from
 * Places.search, recomputed only when the query changes. The row whose key equals the selected
 * place's key gets a gold background and text. Each row also keeps its own focus flag, which
 * thickens and brightens its border while the row has focus.
 */
package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization

// ---------------------------------------------------------------------------
// PlacePicker — type-to-filter city picker.
// ---------------------------------------------------------------------------

@Composable
fun PlacePicker(
    selected: Place?,
    onPick: (Place) -> Unit,
    modifier: Modifier = Modifier
) {
    // The query is held with remember, so it starts empty again whenever this picker leaves and
    // re-enters composition, and the caller cannot read or clear it.
    var query by remember { mutableStateOf("") }
    // Keying remember on query means the search runs again only when the text changes, not on
    // every recomposition, such as one caused by a new selected value.
    val results = remember(query) { Places.search(query) }

    Column(modifier) {
        Text("Find your city", style = serif(40.sp))
        // The subtitle shows the selected place's label in goldLight, or a muted hint when nothing
        // is selected yet.
        Text(
            selected?.let { "Selected: ${it.label()}" }
                ?: "Type the city or country, for example \u201cBirmingham\u201d or \u201cMalaysia\u201d.",
            style = sans(24.sp, if (selected != null) C.goldLight else C.muted,
                FontWeight.Medium)
        )
        Spacer(Modifier.height(8.d))

        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = sans(32.sp, C.cream),
            placeholder = { Text("Search") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0x55000000),
                unfocusedContainerColor = Color(0x33000000),
                cursorColor = C.gold,
                focusedIndicatorColor = C.gold,
                unfocusedIndicatorColor = C.gold.copy(alpha = 0.4f)
            )
        )

        Spacer(Modifier.height(10.d))
        // The message depends on the trimmed length of the query: "a " trims to length 1 and shows
        // "Results appear here.", while "zzz" with no matches shows the no-match hint.
        if (results.isEmpty()) {
            Text(
                if (query.trim().length < 2) "Results appear here."
                else "No match. Try another spelling, or the nearest big city.",
                style = sans(24.sp, C.muted)
            )
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.d)
        ) {
            items(results) { p ->
                val sel = selected != null && selected.key == p.key
                // The hot flag is per row and drives only the border width (3 or 1) and its
                // colour.
                var hot by remember { mutableStateOf(false) }
                val bg = if (sel) C.gold.copy(alpha = 0.30f) else Color(0x33FFFFFF)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.d))
                        .background(bg)
                        .border(
                            if (hot) 3.d else 1.d,
                            if (hot) C.goldLight else C.gold.copy(alpha = 0.3f),
                            RoundedCornerShape(16.d)
                        )
                        .onFocusChanged { hot = it.isFocused }
                        .clickable { onPick(p) }
                        .padding(horizontal = 22.d, vertical = 12.d)
                ) {
                    Column {
                        Text(
                            p.name,
                            style = sans(30.sp, if (sel) C.goldLight else C.cream,
                                FontWeight.Medium)
                        )
                        // The second line shows the country name looked up from the place's
                        // country code, then the place's time zone.
                        Text(
                            "${Places.countryName(p.cc)}  •  ${p.tz}",
                            style = sans(20.sp, C.muted)
                        )
                    }
                }
            }
        }
    }
}
