/*
 * Sets one wake-up alarm that broadcasts to ReminderReceiver REMIND_BEFORE_MS (one hour) before
 * windowFrom, replacing any earlier one.
 */
package ru.galterel.magistral.tracker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Напоминание перед началом окна через AlarmManager.
 */
object Reminders {

    fun schedule(ctx: Context, windowFrom: Long?) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, ReminderReceiver::class.java)
                .putExtra("from", windowFrom ?: 0L),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Cancelling first means a null window or a reminder time already past leaves no earlier
        // alarm pending.
        am.cancel(pending)
        val remindAt = windowFrom?.minus(Policy.REMIND_BEFORE_MS) ?: return
        // Время напоминания уже прошло — не ставим.
        if (remindAt <= System.currentTimeMillis()) return
        am.set(AlarmManager.RTC_WAKEUP, remindAt, pending)
    }
}
