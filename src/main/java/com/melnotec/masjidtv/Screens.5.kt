package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun RamadanCard(info: RamadanInfo) {
    // The same shape is used for clip and border so the gradient and the outline share one corner
    // radius.
    val shape = RoundedCornerShape(26.dp)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(Color(0x66B8923A), Color(0x33E7C46A))))
            .border(2.dp, C.Gold, shape)
            .padding(horizontal = d(18), vertical = d(8)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The day suffix is shown only when day is positive; zero or a negative day leaves just
        // the greeting.
        Text("RAMADAN KAREEM" + if (info.day > 0) "  \u2022  DAY ${info.day}" else "",
            style = serif(sp(26), C.GoldLight).copy(letterSpacing = sp(4)))
        // SpaceEvenly gives the three items equal gaps across the full width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            RamadanItem("SUHOOR ENDS", info.suhoorMin)
            RamadanItem("IFTAR", info.iftarMin)
            RamadanItem("TARAWEEH", info.taraweehMin)
        }
    }
}

@Composable
private fun RamadanItem(label: String, min: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = sans(sp(19), C.Gold, FontWeight.Bold)
            .copy(letterSpacing = sp(2)))
        // Bottom alignment plus the 6dp bottom padding raises the smaller suffix off the bottom
        // edge beside the larger time text.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmt12(min), style = sans(sp(38), C.Cream, FontWeight.SemiBold))
            Spacer(Modifier.width(d(4)))
            Text(ampm(min), style = sans(sp(18), C.Gold, FontWeight.Bold),
                modifier = Modifier.padding(bottom = d(6)))
        }
    }
}
