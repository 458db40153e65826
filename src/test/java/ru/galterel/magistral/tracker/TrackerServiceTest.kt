/*
 * Drives TrackerService under Robolectric against BackendStub, whose mode, next window, failure
 * status and Retry-After the tests set. The tests check GPS registration, fix filtering, uploads,
 * stops, reminders and backoff. Each test signs in with the stub's key, enables the GPS provider
 * and clears the point queue. start() builds and starts the service with an action, granting fine
 * location unless told not to, and keeps the controller so tearDown destroys it. fix() feeds
 * simulated locations, and tick() moves the shadow clock 5 s so timed work can run while waitFor
 * idles the main looper.
 */
package ru.galterel.magistral.tracker

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import ru.galterel.magistral.waitFor
import stubs.BackendStub
import stubs.SignIn

@RunWith(RobolectricTestRunner::class)
class TrackerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reads the location shadow, queue and saved state anew.
     */
    private val lm get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val queue get() = PointQueue.get(app)
    private val state get() = TrackerState(app)
    private val backend = BackendStub("key")
    private var controller: ServiceController<TrackerService>? = null

    @Before
    fun setUp() {
        SignIn.signIn(app, "key", backend.url)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        queue.clear()
    }

    @After
    fun tearDown() {
        controller?.destroy()
        backend.stop()
    }

    private fun start(action: String = TrackerService.ACTION_START, permitted: Boolean = true): TrackerService {
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller = Robolectric.buildService(TrackerService::class.java, Intent(action)).create().startCommand(0, 1)
        return controller!!.get()
    }

    private fun gpsOn() = lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()

    private fun tick() = ShadowSystemClock.advanceBy(Duration.ofSeconds(5))

    private var fixes = 0L

    /**
     * A null speed leaves the Location without one, so the upload omits the speed key.
     */
    private fun fix(lat: Double, lon: Double, at: Long, accuracy: Float = 10f, speed: Float? = 1f) =
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).also { l ->
            l.latitude = lat; l.longitude = lon; l.time = at; l.accuracy = accuracy
            l.elapsedRealtimeNanos = ++fixes * 5_000_000_000L // the shadow drops fixes closer than the interval
            speed?.let { l.speed = it }
        })

    private fun note(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun trackerOnQueuesFixesSendsThemAndDeletesOnSuccess() {
        val service = start()
        waitFor { gpsOn() }
        // The stub's default answer gives TRIP, which the service has saved by the time GPS is on.
        assertEquals(Mode.TRIP, state.mode)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        fix(55.75, 37.61, System.currentTimeMillis(), speed = null)
        // Ticks keep the send timer moving until the point is uploaded and gone from the queue.
        waitFor(step = ::tick) { backend.points.size == 1 && queue.count() == 0 }
        assertEquals(37.61, backend.points[0].getDouble("lon"), 0.0)
        assertFalse(backend.points[0].has("speed"))
    }

    @Test
    fun manualGpsRunsTwoHoursWhateverTheMode() {
        backend.mode = "idle"
        start(TrackerService.ACTION_MANUAL)
        waitFor { gpsOn() }
        // Manual GPS ends two hours from now, within 5 s, and runs even though the backend says
        // idle.
        assertEquals(2 * 3_600_000.0, (state.manualUntil - System.currentTimeMillis()).toDouble(), 5_000.0)
    }

    @Test
    fun trackerOffStopsTheService() {
        val service = start()
        waitFor { gpsOn() }
        // stop() clears armed at once but only sends the stop intent, which Robolectric records;
        // the next line delivers it to the same service.
        TrackerService.stop(app)
        assertFalse(state.armed)
        controller!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(gpsOn())
    }

    @Test
    fun systemRestartResumesOnlyWhileArmed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller = Robolectric.buildService(TrackerService::class.java).create()
        val service = controller!!.get()
        // A null intent stands for a restart by the system: unarmed, the service returns
        // START_NOT_STICKY and leaves GPS off, while armed returns START_STICKY and GPS comes
        // back.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertFalse(gpsOn())
        state.armed = true
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
        waitFor { gpsOn() }
    }

    @Test
    fun idleStopSetsTheReminderAnHourBeforeTheWindow() {
        backend.mode = "idle"
        backend.nextFrom = System.currentTimeMillis() + 5 * 3_600_000L
        val service = start()
        // Idle with the window 5 h away matches a stop case in Policy, so the service stops itself
        // at once.
        waitFor { shadowOf(service).isStoppedBySelf }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The reminder fires exactly one hour before nextFrom.
        assertEquals(backend.nextFrom - 3_600_000L, alarm.triggerAtTime)
        assertFalse(state.armed)
    }

    @Test
    fun noPermissionTellsTheDriver() {
        start(permitted = false)
        waitFor { note(TrackerNotes.PERMISSION_ID) != null }
        assertFalse(gpsOn())
    }

    @Test
    fun fixesAreFilteredByAccuracyDuplicateAndJump() {
        start()
        waitFor { gpsOn() }
        val t = System.currentTimeMillis()
        fix(55.75, 37.61, t)
        // Dropped for its 600 m accuracy.
        fix(55.76, 37.61, t + 5_000, accuracy = 600f)
        // Dropped as a duplicate of the first fix's timestamp.
        fix(55.75, 37.61, t)
        // Dropped as a jump.
        fix(55.85, 37.61, t + 60_000) // 11 km in a minute at 1 m/s
        // 0.0004° (about 44 m) in 10 s at the reported 1 m/s is kept.
        fix(55.7504, 37.61, t + 10_000)
        waitFor { queue.count() == 2 }
        // The sleep gives any late fix time to reach the queue before the contents are checked.
        Thread.sleep(200)
        assertEquals(listOf(55.75, 55.7504), queue.oldest(10).map { it.lat })
    }

    @Test
    fun wrongKeyDisconnects() {
        // The key "old" differs from BackendStub's "key", so the state request is refused and the
        // service disconnects.
        SignIn.signIn(app, "old", backend.url)
        val service = start()
        waitFor { shadowOf(service).isStoppedBySelf }
        assertNotNull(note(TrackerNotes.DISCONNECTED_ID))
        assertFalse(state.armed)
        controller!!.destroy()

        // A key revoked while tracking: the upload's 401 ends the service's work and notification.
        SignIn.signIn(app, "key", backend.url)
        val again = start()
        waitFor { gpsOn() }
        backend.failWith = 401
        fix(55.75, 37.61, System.currentTimeMillis())
        waitFor(step = ::tick) { shadowOf(again).isStoppedBySelf }
        val asked = backend.requests
        // After the stop, further ticks must bring no new requests, and the status note must be
        // gone.
        repeat(10) { tick(); Thread.sleep(20) }
        assertEquals(asked, backend.requests)
        assertNull(note(TrackerNotes.TRACKER_ID))
    }

    @Test
    fun refusedBatchIsDropped() {
        // A 400 drops the batch instead of keeping it for retry.
        backend.failWith = 400
        queue.add(Point(0, System.currentTimeMillis(), 55.0, 37.0, null, null, null))
        start()
        waitFor { queue.count() == 0 }
        assertTrue(backend.points.isEmpty())
    }

    @Test
    fun failuresBackOffOrWaitRetryAfterAndOldPointsArePruned() {
        val now = System.currentTimeMillis()
        backend.failWith = 503
        // The point 25 h old is pruned, while the fresh one stays queued after the 503.
        queue.add(Point(0, now - 25 * 3_600_000L, 55.0, 37.0, null, null, null))
        queue.add(Point(0, now, 55.0, 37.0, null, null, null))
        start()
        waitFor { backend.requests == 2 && queue.count() == 1 }
        backend.failWith = 0
        repeat(60) { tick(); Thread.sleep(20) } // the 10 s backoff holds
        assertEquals(0, backend.points.size)
        controller!!.destroy()

        backend.failWith = 503
        // A Retry-After of 1 s replaces the backoff, so the send lands 0.9–4 s after the failure.
        backend.retryAfter = "1"
        start()
        // The count of 4 includes the two requests from the first start.
        waitFor { backend.requests == 4 }
        val failedAt = System.currentTimeMillis()
        backend.failWith = 0
        waitFor(step = ::tick) { backend.points.size == 1 }
        assertTrue(System.currentTimeMillis() - failedAt in 900L..4_000L)
    }
}
