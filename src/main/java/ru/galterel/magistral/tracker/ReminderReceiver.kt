package ru.galterel.magistral.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Будильник Reminders: за час до окна напоминает водителю открыть приложение. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        TrackerNotes(ctx).reminder(intent.getLongExtra("from", 0L))
    }
}
