package com.melnotec.masjidtv

import androidx.compose.ui.graphics.Color

/**
 * Shared colour palette (green / gold / cream).
 */
object C {
    /**
     * Green0 is darkest and Green4 lightest; GoldLight and GoldDark sit either side of Gold.
     */
    val Green0 = Color(0xFF021A13)
    val Green1 = Color(0xFF04271D)
    val Green2 = Color(0xFF063D2D)
    val Green3 = Color(0xFF0B5A42)
    val Green4 = Color(0xFF14805C)
    val Gold = Color(0xFFE7C46A)
    val GoldLight = Color(0xFFF7E7B0)
    val GoldDark = Color(0xFFB8923A)
    val Cream = Color(0xFFF6F1E1)
    val Muted = Color(0xFFB7CFC2)
}
