/*
 * Checks MainActivity under Robolectric. Opening requests location permission and starts
 * TrackerService only with a stored key and a mode Policy.startOnOpen accepts. Each button sends
 * its service intent or runs the update check. A reminder alarm scheduled by Reminders posts a
 * note whose tap opens MainActivity. started() pops the next service intent Robolectric recorded,
 * so each assertion sees only what followed the previous one.
 */
package ru.galterel.magistral

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.galterel.magistral.tracker.Mode
import ru.galterel.magistral.tracker.Reminders
import ru.galterel.magistral.tracker.TrackerNotes
import ru.galterel.magistral.tracker.TrackerService
import ru.galterel.magistral.tracker.TrackerState
import stubs.SignIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun started() = shadowOf(app).nextStartedService?.action

    @Test
    fun openingAsksPermissionsAndStartsTheTrackerOnlyWhenStartOnOpenHolds() {
        TrackerState(app).mode = Mode.WAIT
        val activity = open()
        // WAIT alone would allow a start, so this null comes from the missing key.
        assertNull(started()) // no key yet
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Robolectric only records the service start, so this address is never contacted in this
        // test.
        SignIn.signIn(app, "key", "http://127.0.0.1:9")
        TrackerState(app).mode = Mode.IDLE
        // With a key but IDLE, nothing queued and no next window, startOnOpen is false.
        open()
        assertNull(started())
        TrackerState(app).mode = Mode.WAIT
        open()
        assertEquals(TrackerService.ACTION_START, started())
    }

    @Test
    fun eachButtonReachesItsCall() {
        val activity = open()
        activity.button("Включить трекер").performClick()
        assertEquals(TrackerService.ACTION_START, started())
        activity.button("GPS на 2 часа").performClick()
        assertEquals(TrackerService.ACTION_MANUAL, started())
        // armed is set first so the test can see that the stop button clears it.
        TrackerState(app).armed = true
        activity.button("Выключить трекер").performClick()
        assertEquals(TrackerService.ACTION_STOP, started())
        assertFalse(TrackerState(app).armed)
        activity.button("Проверить обновление").performClick() // no update host runs here
        // waitFor idles the main looper until the failure toast from the background check appears.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Не удалось проверить") == true }
    }

    @Test
    fun reminderAlarmPostsANoteThatOpensTheApp() {
        // Two hours ahead, so a reminder one hour before the window still lies in the future.
        val from = System.currentTimeMillis() + 2 * 3_600_000L
        Reminders.schedule(app, from)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Firing delivers the alarm's PendingIntent, which reaches ReminderReceiver and posts the
        // REMINDER_ID note.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(TrackerNotes.REMINDER_ID) != null }
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TrackerNotes.REMINDER_ID)
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
    }
}
