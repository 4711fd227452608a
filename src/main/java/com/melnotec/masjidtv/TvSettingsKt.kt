package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable private fun Btn(label: String, accent: Boolean = false, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }; val sh = RoundedCornerShape(d(14))
    // onFocusChanged comes before clickable so it sees the focus target that clickable adds
    // further down the chain. Focus alone swaps fill, border and text colour, and accent only
    // widens the box to 74 by 60.
    Box(Modifier.size(if (accent) d(74) else d(60), d(60)).clip(sh)
        .background(if (focused) C.gold else Color(0x44FFFFFF))
        .border(if (focused) d(3) else d(1), if (focused) C.goldLight else C.gold.copy(alpha = .4f), sh)
        .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick),
        contentAlignment = Alignment.Center) { Text(label, style = sans(sp(30), if (focused) C.green1 else C.cream, FontWeight.Bold)) }
}
@Composable
private fun NavBtn(text: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }; val sh = RoundedCornerShape(d(18))
    // Fill shows selection and border shows focus, so a selected item can be focused or not.
    // Padding after clickable keeps the padded area clickable.
    Box(Modifier.fillMaxWidth().clip(sh).background(if (selected) C.gold.copy(alpha = .32f) else Color(0x22FFFFFF))
        .border(if (focused) d(4) else d(1), if (focused) C.goldLight else C.gold.copy(alpha = .35f), sh)
        .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick).padding(horizontal = d(22), vertical = d(16))) {
        Text(text, style = sans(sp(30), if (selected) C.goldLight else C.cream, FontWeight.SemiBold)) }
}
