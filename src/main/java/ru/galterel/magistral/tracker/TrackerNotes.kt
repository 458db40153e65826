/*
 * Posts the tracker's notifications on one low-importance channel, which is created when the
 * object is built. The ongoing status note comes from build() for the foreground service, and
 * update() reposts it. Separate notes cover a refused key, a missing location permission and an
 * upcoming trip window. Every note goes through note(), which sets the icon, the title, a big-text
 * body and a tap action that opens MainActivity. Each kind uses its own fixed id, so posting it
 * again replaces the earlier one.
 */
package ru.galterel.magistral.tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.galterel.magistral.MainActivity
import ru.galterel.magistral.R

/** Уведомления трекера; каждое открывает приложение. */
class TrackerNotes(ctx: Context) {
    private val ctx = ctx.applicationContext
    private val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Creating a channel whose id already exists does not add a second one, so every instance
        // may do this.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Трекер", NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun build(mode: Mode, nextFrom: Long?, queued: Int, manualUntil: Long): Notification {
        // listOfNotNull drops the next-trip line when nextFrom is null and the manual line once
        // manualUntil is not in the future; the queue line is always present.
        val lines = listOfNotNull(
            nextFrom?.let { "Следующий рейс: ${time(it)}" },
            "В очереди точек: $queued",
            manualUntil.takeIf { it > System.currentTimeMillis() }?.let { "GPS включён вручную до ${time(it)}" },
        )
        // setOnlyAlertOnce keeps the frequent update() reposts from alerting the driver again.
        return note("Магистраль: ${label(mode)}", lines.joinToString("\n"))
            .setOngoing(true).setOnlyAlertOnce(true).build()
    }

    fun update(mode: Mode, nextFrom: Long?, queued: Int, manualUntil: Long) =
        manager.notify(TRACKER_ID, build(mode, nextFrom, queued, manualUntil))

    fun disconnected() = manager.notify(
        DISCONNECTED_ID, note("Трекер отключён", "Сервер не принял ключ. Войдите в приложение снова.").build(),
    )

    fun noPermission() = manager.notify(
        PERMISSION_ID, note("Нет доступа к геолокации", "Разрешите приложению доступ к местоположению.").build(),
    )

    /** Напоминание ReminderReceiver: окно рейса начинается в from. */
    fun reminder(from: Long) = manager.notify(
        REMINDER_ID, note("Скоро рейс", "Окно начинается в ${time(from)}. Откройте приложение.").build(),
    )

    /**
     * Every note uses request code 0 and the same intent, so they all share one immutable
     * PendingIntent that opens MainActivity.
     */
    private fun note(title: String, text: String) = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_rose)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(
            PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
            ),
        )

    private fun label(mode: Mode) = when (mode) {
        Mode.TRIP -> "в рейсе"
        Mode.WAIT -> "ожидание рейса"
        Mode.IDLE -> "простой"
        Mode.UNKNOWN -> "режим неизвестен"
    }

    /**
     * Day.month hours:minutes in the device's default time zone, without the year.
     */
    private fun time(ms: Long) = SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date(ms))

    companion object {
        const val CHANNEL = "tracker"
        // Distinct ids let the four notes coexist; Start and the tests read the status note by
        // TRACKER_ID.
        const val TRACKER_ID = 1001
        const val DISCONNECTED_ID = 1002
        const val PERMISSION_ID = 1003
        const val REMINDER_ID = 1004
    }
}
