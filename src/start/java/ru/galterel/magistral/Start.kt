// The README's start: runs the app under Robolectric, its host here, as Android would, with the
// stand-ins of stubs/. Not part of the test run (no surefire pattern matches its name):
//   mvn -q test -Dtest=Start
package ru.galterel.magistral

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.galterel.magistral.tracker.TrackerNotes
import ru.galterel.magistral.tracker.TrackerService
import stubs.BackendStub
import stubs.SignIn

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // BackendStub is built with the key "driver-key" and answers with mode trip, so the
        // tracker should stay on and upload.
        val backend = BackendStub("driver-key", mode = "trip")
        println("backend stand-in at ${backend.url}, mode trip")
        SignIn.signIn(app, "driver-key", backend.url)
        // Granted before the activity is built, so it requests nothing and the service can
        // register for GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("app opened: ${activity.title}; tapping «Включить трекер»")
        activity.button("Включить трекер").performClick()
        // Robolectric only records started services, so the intent from the button click is taken
        // back and the service is created and started by hand.
        val service = Robolectric.buildService(TrackerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        // The GPS stand-in: Robolectric's location shadow gives a truck's fixes, 5 s apart.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val tick = { ShadowSystemClock.advanceBy(Duration.ofSeconds(5)) }
        // Fixes simulated before the service registers its GPS listener would reach no one.
        waitFor { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        val t0 = System.currentTimeMillis()
        for (i in 0 until 5) {
            // Each fix is 0.0005° of latitude (about 55 m) further north and 5 s later, matching
            // the 11 m/s speed, so none counts as a duplicate or a jump.
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
                it.latitude = 55.75 + i * 0.0005
                it.longitude = 37.61
                it.time = t0 + i * 5_000L
                it.accuracy = 8f
                it.speed = 11f
                it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Moving the clock 5 s after each fix keeps consecutive fixes apart in elapsed real
            // time, and lets timed sends come due.
            tick()
            Thread.sleep(300)
        }
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val text = { notes.getNotification(TrackerNotes.TRACKER_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // Allows up to 30 s, ticking the clock between checks, until BackendStub holds all five
        // points and the status note shows an empty queue.
        waitFor(30_000, tick) { backend.points.size == 5 && text().contains("точек: 0") }

        val title = notes.getNotification(TrackerNotes.TRACKER_ID).extras.getCharSequence(Notification.EXTRA_TITLE)
        println("tracker notification: $title / ${text().replace("\n", "; ")}")
        println("backend stand-in received ${backend.points.size} points")
        // The service is destroyed before BackendStub stops, so no upload is left aimed at a
        // closed server.
        service.destroy()
        backend.stop()
    }
}
