/*
 * Plain JUnit tests of the prayer-time rules, with no Android runtime, calling the calculation and
 * config code directly on fixed dates. They check the raw solar calculation and how Schedule
 * layers its sources on top of it. They also check the Engine's phase edges to the second, the
 * Ramadan times and Hijri day, and how MasjidConfig.fromJson clamps or drops bad input. Times are
 * minutes after local midnight, and -1 marks an unset slot.
 */
package com.melnotec.masjidtv

import java.time.LocalDate
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Prayer-time rules: PrayerCalc, Schedule, Engine, Ramadan and MasjidConfig.fromJson, in plain JUnit. */
class RulesTest {
    private val colombo = MasjidConfig(configured = true)    // the defaults are Colombo's, with MWL angles
    private val thursday = LocalDate.of(2024, 3, 21)          // 11 Ramadan 1445
    private val friday = LocalDate.of(2024, 3, 22)
    /**
     * Six slots, one per Azan from Fajr to Isha; -1 keeps the calculated time.
     */
    private fun unset() = intArrayOf(-1, -1, -1, -1, -1, -1)

    @Test
    fun prayerCalcMatchesAnIndependentReckoningForColombo() {
        // Worked out separately with NOAA's "General Solar Position Calculations" (fractional-year
        // equations) for 6.9271 N, 79.8612 E, UTC+5:30 on 20 March 2024: Fajr (18°) 5:06, Sunrise 6:15,
        // Dhuhr 12:18, Asr (Shafi'i) 15:30, Maghrib 18:21, Isha (17°) 19:26, in minutes below.
        val t = PrayerCalc.compute(LocalDate.of(2024, 3, 20), 6.9271, 79.8612, 5.5, 18.0, 17.0, 0, 1, 1)
        // A 1-minute tolerance; for example, 306.2 minutes is 5:06 AM.
        assertArrayEquals(doubleArrayOf(306.2, 375.3, 738.4, 930.2, 1101.7, 1166.9), t, 1.0)
        // a fixed Isha offset follows Maghrib; the Hanafi shadow makes Asr later
        val other = PrayerCalc.compute(LocalDate.of(2024, 3, 20), 6.9271, 79.8612, 5.5, 18.0, 17.0, 90, 2, 1)
        // With a 90-minute Isha offset, Isha is Maghrib + 90 instead of the 17° angle.
        assertEquals(t[4] + 90, other[5], 0.01)
        // Hanafi factor 2 needs a longer shadow, so Asr falls more than 30 minutes later.
        assertTrue(other[3] > t[3] + 30)
    }

    @Test
    fun scheduleAddsAdjustmentsThenOfficialThenFixedTimes() {
        // Rounded to whole minutes so it can be compared with the schedule's base times.
        val calc = PrayerCalc.compute(thursday, colombo.lat, colombo.lng, 5.5, 18.0, 17.0, 0, 1, 1).map { it.roundToInt() }
        val base = Schedule.day(thursday, colombo)
        assertEquals(calc[2] + 2, base.azan[2])                 // default adjust: Dhuhr +2
        assertEquals(base.azan[0] + 25, base.iq[0])             // default gap after Fajr
        assertEquals(-1, base.iq[1])                            // Sunrise has no Iqamah
        // azanSource 1 selects the official table; Dhuhr then has both an official -1 and a fixed
        // 740.
        val official = MasjidConfig(azanSource = 1, official = mapOf("2024-03-21" to intArrayOf(300, -1, 735, -1, -1, -1)),
            azanFixed = intArrayOf(-1, -1, 740, -1, -1, -1), iqFixed = intArrayOf(-1, -1, -1, 990, -1, -1))
        val d = Schedule.day(thursday, official)
        assertEquals(300, d.azan[0])                            // official time
        assertEquals(base.azan[1], d.azan[1])                   // -1 keeps the calculated one
        assertEquals(740, d.azan[2])                            // the masjid's fixed time wins
        assertEquals(990, d.iq[3])                              // fixed Iqamah
        // Without azanSource 1, the official map is ignored.
        assertEquals(base.azan[0], Schedule.day(thursday, MasjidConfig(official = official.official)).azan[0])
    }

    @Test
    fun jumuahOnFridayAndThePrintedTableWinLast() {
        // A printed row has 12 slots: six Azan times and then six Iqamah times, so slot 8 is the
        // Dhuhr Iqamah.
        val c = MasjidConfig(azanFixed = intArrayOf(-1, -1, 750, -1, -1, -1), iqFixed = intArrayOf(-1, -1, 760, -1, -1, -1),
            jumuahAzan = 765, jumuahOffset = 20,
            table = mapOf("2024-03-22" to intArrayOf(301, -1, -1, -1, -1, -1, -1, -1, 800, -1, -1, -1)))
        val thu = Schedule.day(thursday, c)
        assertFalse(thu.jumuah)
        assertEquals(750, thu.azan[2]); assertEquals(760, thu.iq[2])
        val fri = Schedule.day(friday, c)
        assertTrue(fri.jumuah)
        assertEquals(765, fri.azan[2])                          // Jumu'ah replaces the fixed Dhuhr
        assertEquals(800, fri.iq[2])                            // printed Iqamah
        // A printed Azan with no printed Iqamah gets the default gap: 301 + 25 = 326.
        assertEquals(301, fri.azan[0]); assertEquals(326, fri.iq[0])   // printed Azan, Iqamah recomputed
        // With no printed table, the Iqamah is the Jumu'ah Azan plus the offset: 765 + 20 = 785.
        assertEquals(785, Schedule.day(friday, MasjidConfig(jumuahAzan = 765, jumuahOffset = 20)).iq[2])
        // A fixed Jumu'ah Iqamah is used as given, with no offset.
        assertEquals(790, Schedule.day(friday, MasjidConfig(jumuahAzan = 765, jumuahIqamah = 790)).iq[2])
    }

    @Test
    fun iqamahNeverFallsAtOrBeforeItsAzan() {
        val c = MasjidConfig(azanFixed = intArrayOf(-1, -1, 780, -1, -1, -1), iqFixed = intArrayOf(-1, -1, 775, -1, -1, -1))
        // A fixed Iqamah of 775 before the 780 Azan is pushed to one minute after it.
        assertEquals(781, Schedule.day(thursday, c).iq[2])
        assertEquals(-1, Schedule.day(thursday, c).iq[1])
    }

    @Test
    fun enginePhasesAtTheirEdges() {
        val d = Schedule.day(thursday, colombo)
        val pm = colombo.prayerMinutes * 60
        // Seconds from the masjid's local midnight on that Thursday.
        fun at(sec: Int) = Engine.state(thursday.atStartOfDay(colombo.zone).plusSeconds(sec.toLong()), colombo)
        // One second before Dhuhr: still NORMAL, with Dhuhr (index 2) next and 1 s to go.
        at(d.azan[2] * 60 - 1).let { assertEquals(Phase.NORMAL, it.phase); assertEquals(2, it.index); assertEquals(1, it.secondsToAzan) }
        // At the Azan's exact second, the Iqamah phase starts with the full gap left.
        at(d.azan[2] * 60).let { assertEquals(Phase.IQAMAH, it.phase); assertEquals((d.iq[2] - d.azan[2]) * 60, it.secondsToIqamah) }
        // At the Iqamah second, the whole prayerMinutes remain.
        at(d.iq[2] * 60).let { assertEquals(Phase.PRAYER, it.phase); assertEquals(pm, it.secondsLeftPrayer) }
        // When the prayer time is used up, the display returns to NORMAL with Asr (index 3) next.
        at(d.iq[2] * 60 + pm).let { assertEquals(Phase.NORMAL, it.phase); assertEquals(3, it.index) }
        at(d.azan[1] * 60).let { assertEquals(2, it.index) }   // Sunrise is never the next prayer
        // The end of the Isha prayer, after which the next Azan is tomorrow's Fajr.
        val late = d.iq[5] * 60 + pm
        val tomorrow = Schedule.day(thursday.plusDays(1), colombo)
        at(late).let {
            assertTrue(it.nextIsTomorrow); assertEquals(0, it.index); assertEquals(-1, it.highlightRow)
            // The seconds left in today plus tomorrow's Fajr in seconds.
            assertEquals(tomorrow.azan[0], it.nextAzanMin); assertEquals(86400 - late + tomorrow.azan[0] * 60, it.secondsToAzan)
        }
    }

    @Test
    fun ramadanInfoFollowsItsModeAndTheHijriMonth() {
        val d = Schedule.day(thursday, colombo)
        val auto = Ramadan.info(thursday, colombo, d)!!
        assertEquals(11, auto.day)
        // Suhoor is Fajr Azan − 10, Iftar is the Maghrib Azan, and Tarawih is the Isha Iqamah +
        // 30.
        assertEquals(d.azan[0] - 10, auto.suhoorMin); assertEquals(d.azan[4], auto.iftarMin); assertEquals(d.iq[5] + 30, auto.taraweehMin)
        val june = LocalDate.of(2024, 6, 21)
        // Outside Ramadan, the default mode gives no info.
        assertNull(Ramadan.info(june, colombo, d))
        // Forced on outside Ramadan, the day is 0 and the fixed Tarawih time is used.
        assertEquals(0, Ramadan.info(june, MasjidConfig(ramadanMode = 1, taraweehFixed = 1230), d)!!.day)
        assertEquals(1230, Ramadan.info(june, MasjidConfig(ramadanMode = 1, taraweehFixed = 1230), d)!!.taraweehMin)
        // Mode 2 turns the info off even inside Ramadan.
        assertNull(Ramadan.info(thursday, MasjidConfig(ramadanMode = 2), d))
        // Shifting the Hijri count by one makes this earlier date day 1 of Ramadan.
        assertEquals(1, Ramadan.info(LocalDate.of(2024, 3, 10), MasjidConfig(hijriAdjust = 1), d)!!.day)
    }

    @Test
    fun fromJsonClampsSettingsAndDropsBadRows() {
        // Each value is out of range, blank, short or of the wrong type in its own way.
        val c = MasjidConfig.fromJson(JSONObject("""{"name":"A","cc":" ","prayerMinutes":50,"hijriAdjust":-5,"asr":3,
            "layout":7,"imsakOffset":99,"taraweehOffset":-4,"iqOffset":[5,7],
            "table":{"2024-03-21":[1,2,3,4,5,6,7,8,9,10,11],"2024-03-22":[1,2,3,4,5,6,7,8,9,10,"x",12,13]},
            "official":{"2024-03-21":[1,2,3]},"events":[{"n":" ","d":"2024-03-21"},{"n":"Class","d":"2024-03-22"},3],
            "announcements":["  ","Eid"],"latestApp":{"code":5,"name":"1.2"}}"""))
        // The test expects this parsed config to count as configured.
        assertTrue(c.configured)
        // A blank country code falls back to LK.
        assertEquals("LK", c.country)
        // Clamped: 50 becomes 10, -5 becomes -2, and Asr 3 becomes 2.
        assertEquals(10, c.prayerMinutes); assertEquals(-2, c.hijriAdjust); assertEquals(2, c.asrFactor)
        // Clamped: layout 7 becomes 1, Imsak 99 becomes 30, and Tarawih -4 becomes 0.
        assertEquals(1, c.layout); assertEquals(30, c.imsakOffset); assertEquals(0, c.taraweehOffset)
        // A short list is filled from the defaults for the remaining four prayers.
        assertArrayEquals(intArrayOf(5, 7, 15, 15, 10, 15), c.iqOffset)
        // The 11-slot row is dropped; the 13-slot row is cut to 12 and its "x" becomes -1.
        assertEquals(setOf("2024-03-22"), c.table.keys)
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 12), c.table["2024-03-22"])
        // A three-slot official row is dropped.
        assertTrue(c.official.isEmpty())
        // The blank-named event and the bare number are dropped; an event with no time gets -1.
        assertEquals(listOf("Class"), c.events.map { it.name }); assertEquals(-1, c.events[0].time)
        assertEquals(listOf("Eid"), c.announcements)
        assertEquals(5, c.latestAppCode); assertEquals("1.2", c.latestAppName)
    }
}
