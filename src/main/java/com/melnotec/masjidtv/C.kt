package com.melnotec.masjidtv

import androidx.compose.ui.graphics.Color

/**
 * Shared colour palette (green / gold / cream).
 */
object C {
    /**
     * green0 is darkest and green4 lightest; goldLight and goldDark sit either side of gold.
     */
    val green0 = Color(0xFF021A13)
    val green1 = Color(0xFF04271D)
    val green2 = Color(0xFF063D2D)
    val green3 = Color(0xFF0B5A42)
    val green4 = Color(0xFF14805C)
    val gold = Color(0xFFE7C46A)
    val goldLight = Color(0xFFF7E7B0)
    val goldDark = Color(0xFFB8923A)
    val cream = Color(0xFFF6F1E1)
    val muted = Color(0xFFB7CFC2)
    val green = Color(0xFF49D18B)
    val ink = Color(0xFFEAF2EC)
    val white = Color(0xFFFFFFFF)
    val creamSoft = Color(0xFFE3DCC6)
}
