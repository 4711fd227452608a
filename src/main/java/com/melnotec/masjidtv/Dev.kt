/*
 * Volatile process-wide overrides, so writes on one thread are seen by readers on others.
 */
package com.melnotec.masjidtv

/** Developer overrides for testing. */
object Dev {
    @Volatile var fakePin: String? = null
    @Volatile var offsetSec: Long = 0
    @Volatile var iqStyle: Int = -1
    @Volatile var prayerStyle: Int = -1
    @Volatile var layout: Int = -1
}
