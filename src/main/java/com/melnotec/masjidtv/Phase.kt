/*
 * Declares three display phases, in order: NORMAL, IQAMAH, PRAYER.
 */
package com.melnotec.masjidtv

enum class Phase { NORMAL, IQAMAH, PRAYER }
