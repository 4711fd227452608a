package com.melnotec.masjidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime

private fun readFloat(state: MutableState<Float>) = state.value

private fun writeFloat(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Colors are ARGB literals: the 0x66 alpha byte leaves this fill about 40% opaque.
 */
fun Modifier.clipCard(): Modifier {
    val shape = RoundedCornerShape(30.dp)

    // Clip before background so the fill stops at the rounded corners; the border reuses the shape
    // to match that edge.
    return this
        .clip(shape)
        .background(Color(0x66021A13))
        .border(
            width = 1.dp,
            color = C.gold.copy(alpha = 0.35f),
            shape = shape
        )
}

/**
 * Same clip-then-fill order as clipCard, with a 2.dp gradient border.
 */
fun Modifier.goldCard(): Modifier {
    val shape = RoundedCornerShape(30.dp)

    return this
        .clip(shape)
        .background(
            Brush.verticalGradient(
                listOf(
                    Color(0x99106B4E),
                    Color(0xCC031F17)
                )
            )
        )
        .border(
            width = 2.dp,
            brush = Brush.linearGradient(
                listOf(
                    C.goldLight,
                    C.goldDark,
                    C.gold
                )
            ),
            shape = shape
        )
}

private fun setTime(state: MutableState<ZonedDateTime>, value: ZonedDateTime) {
    state.value = value
}

/**
 * longValue stores a primitive long without boxing.
 */
private fun setLong(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readFloatState(state: State<Float>) = state.value
