/*
 * Pins Policy's time and speed decisions with fixed numbers: when the tracker stops and when
 * opening the app starts it. It also covers polling delays per mode, upload backoff, Retry-After
 * parsing and the stall check. The last part covers the jump and duplicate filters for fixes. now
 * is a fixed epoch millisecond and h is one hour, so each case reduces to plain arithmetic.
 */
package ru.galterel.magistral.tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    private val now = 1_000_000_000L
    private val h = 3_600_000L

    @Test
    fun stopAndStartOnOpen() {
        // The third argument acts as a manual-GPS end: equal to now it has lapsed, while now + 1
        // keeps the tracker on. A window 3 h away keeps it on but 4 h away does not, and UNKNOWN
        // does not stop here.
        assertTrue(Policy.shouldStop(Mode.IDLE, 0, 0, null, now))
        assertTrue(Policy.shouldStop(Mode.IDLE, 0, now, now + 4 * h, now))
        assertFalse(Policy.shouldStop(Mode.IDLE, 1, 0, null, now))
        assertFalse(Policy.shouldStop(Mode.IDLE, 0, now + 1, null, now))
        assertFalse(Policy.shouldStop(Mode.IDLE, 0, 0, now + 3 * h, now))
        assertFalse(Policy.shouldStop(Mode.UNKNOWN, 0, 0, null, now))

        // Opening starts the tracker in TRIP or WAIT, or in IDLE with points queued or a window 3
        // h away but not 4 h; an unknown wire word gives UNKNOWN, which does not start.
        assertTrue(Policy.startOnOpen(Mode.TRIP, 0, null, now))
        assertTrue(Policy.startOnOpen(Mode.WAIT, 0, null, now))
        assertTrue(Policy.startOnOpen(Mode.IDLE, 1, null, now))
        assertTrue(Policy.startOnOpen(Mode.IDLE, 0, now + 3 * h, now))
        assertFalse(Policy.startOnOpen(Mode.IDLE, 0, now + 4 * h, now))
        assertFalse(Policy.startOnOpen(Mode.of("bogus"), 0, null, now))
        assertEquals(Mode.TRIP, Mode.of(Mode.TRIP.wire))
    }

    @Test
    fun pollingBackoffAndRetryAfter() {
        // TRIP polls after 2 min. WAIT polls after 30 s with its window 10 s away, but after 2 min
        // with it 2 min away. IDLE polls after 5 min.
        assertEquals(120_000L, Policy.stateDelayMs(Mode.TRIP, now + 10_000, now))
        assertEquals(30_000L, Policy.stateDelayMs(Mode.WAIT, now + 10_000, now))
        assertEquals(120_000L, Policy.stateDelayMs(Mode.WAIT, now + 120_000, now))
        assertEquals(300_000L, Policy.stateDelayMs(Mode.IDLE, now - 1, now))
        // 10 s doubling per failure: 10 s after one, 20 s after two, 160 s after five, capped at
        // 300 s by thirty; none before any failure.
        assertEquals(listOf(0L, 10_000L, 20_000L, 160_000L, 300_000L), listOf(0, 1, 2, 5, 30).map(Policy::backoffMs))
        assertEquals(30_000L, Policy.retryAfterMs(" 30 "))
        // Zero, a value over an hour and an HTTP-date all fall back to 60 s.
        assertEquals(listOf(60_000L, 60_000L, 60_000L), listOf("0", "3601", "Wed, 21 Oct").map(Policy::retryAfterMs))
        // With 30 000, 150 000 is the first stalled value; with 5 000, 119 999 is not stalled.
        assertFalse(Policy.stalled(119_999, 5_000))
        assertTrue(Policy.stalled(150_000, 30_000))
        assertFalse(Policy.stalled(149_999, 30_000))
    }

    @Test
    fun jumpNeedsAGoodReferenceAWindowAndBothSpeedLimits() {
        fun p(at: Long, lat: Double, acc: Float? = 10f) = Point(0, at, lat, 37.0, acc, null, null)
        val ref = p(now, 55.0)
        val far = p(now + 60_000, 55.02) // 2.2 km in a minute: 37 m/s
        assertTrue(Policy.isJump(ref, far, 5f))
        // 37 m/s implied is a jump against a reported 5 m/s but not against 8 m/s, nor when the
        // fix has no speed.
        assertFalse(Policy.isJump(ref, far, 8f))
        assertFalse(Policy.isJump(ref, far, null))
        // A poor (300 m) or missing reference accuracy rules a jump out, as do a gap under a
        // second or more than 5 min between fixes.
        assertFalse(Policy.isJump(p(now, 55.0, 300f), far, 5f))
        assertFalse(Policy.isJump(p(now, 55.0, null), far, 5f))
        assertFalse(Policy.isJump(ref, p(now + 500, 55.0001), 0f))
        assertFalse(Policy.isJump(ref, p(now + 301_000, 55.2), 5f))
        assertEquals(111_195.0, Policy.distanceM(55.0, 37.0, 56.0, 37.0), 5.0)
        // An equal timestamp is a duplicate even with other accuracy; one millisecond later is
        // not.
        assertTrue(Policy.isDuplicate(ref, p(now, 55.0, 50f)))
        assertFalse(Policy.isDuplicate(ref, p(now + 1, 55.0)))
    }
}
