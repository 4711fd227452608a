package com.melnotec.masjidtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign

// TV settings controls. Dropdowns cycle with ◄ ► (no popup/scrim).

@Composable
private fun RowSet(label: String, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Fixed label width puts every row's control in one column.
        Text(label, modifier = Modifier.width(d(300)),
            style = sans(sp(28), C.Gold, FontWeight.Bold))
        content()
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    Column {
        Text(label, style = sans(sp(24), C.Gold, FontWeight.Bold))
        TextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = sans(sp(32), C.Cream),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0x55000000),
                unfocusedContainerColor = Color(0x33000000),
                cursorColor = C.Gold,
                focusedIndicatorColor = C.Gold,
                unfocusedIndicatorColor = C.Gold.copy(alpha = .4f),
            ),
        )
    }
}

// Dropdown replacement that never opens/re-orders: ◄ value ►
@Composable
private fun Choice(options: List<String>, index: Int, onChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(d(12)),
        verticalAlignment = Alignment.CenterVertically) {
        // Adding options.size before % keeps the result non-negative, so ◄ wraps from first to
        // last: with 3 options, index 0 gives (0 - 1 + 3) % 3 = 2. options must be non-empty,
        // since % 0 throws.
        Btn("◄", false) { onChange((index - 1 + options.size) % options.size) }
        // An out-of-range index shows blank instead of throwing; fixed width keeps the arrows
        // still as values change.
        Text(options.getOrElse(index) { "" }, modifier = Modifier.width(d(560)),
            style = sans(sp(30), C.GoldLight, FontWeight.SemiBold),
            textAlign = TextAlign.Center, maxLines = 1)
        // ► wraps from last back to first: with 3 options, index 2 gives 3 % 3 = 0.
        Btn("►", false) { onChange((index + 1) % options.size) }
    }
}
