package com.melnotec.masjidtv

/** App-wide 12h/24h preference. */
object TimeFmt {
    /**
     * Volatile, so a write on one thread is seen by readers on others.
     */
    @Volatile var use24: Boolean = false
}
