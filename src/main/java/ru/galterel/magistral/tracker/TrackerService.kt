/*
 * A foreground location service that runs one repeating tick on its own HandlerThread. Each tick
 * polls the server for mode and next window when due, switches GPS on or off, uploads the oldest
 * queued points, prunes old ones, and then reschedules itself or stops. GPS fixes are registered
 * on the same looper and reach onFix, which filters them and adds them to the persistent
 * PointQueue. Flags kept in TrackerState survive process death, so a sticky restart resumes only
 * while armed. finish is the shared stop path for the tick, GPS and the notification.
 */
package ru.galterel.magistral.tracker

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import ru.galterel.magistral.BuildConfig
import ru.galterel.magistral.KeyStore
import ru.galterel.magistral.location.LocationAccuracy
import ru.galterel.magistral.location.LocationUpdateCallback
import ru.galterel.magistral.location.NativeLocationProvider

class TrackerService : Service() {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var provider: NativeLocationProvider
    private lateinit var queue: PointQueue
    private lateinit var state: TrackerState
    private lateinit var keys: KeyStore
    private lateinit var notes: TrackerNotes

    /**
     * True once startForeground succeeded; finish clears it so a later start posts the
     * notification again.
     */
    private var foreground = false
    private var gpsCallback: LocationUpdateCallback? = null
    /**
     * Time of the last fix in uptime milliseconds, which do not advance in deep sleep, so sleep is
     * not counted as GPS silence.
     */
    private var lastFixAwake = 0L
    private var lastPoint: Point? = null
    /**
     * Earliest wall-clock time flush may send again; set by success, retry-after or backoff.
     */
    private var nextSendAt = 0L
    /**
     * Wall-clock deadline for the next state poll; zero forces a poll on the next tick.
     */
    private var nextStateAt = 0L
    /**
     * Consecutive failed sends that feed the backoff; reset on any 2xx and left unchanged when the
     * server gives a retry delay.
     */
    private var failures = 0

    private val tick = Runnable { loop() }

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("magistral-tracker").also { it.start() }
        handler = Handler(thread.looper)
        provider = NativeLocationProvider(this)
        queue = PointQueue.get(this)
        state = TrackerState(this)
        keys = KeyStore(this)
        notes = TrackerNotes(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification must go up before anything else; if startForeground throws,
        // goForeground has already cleared the flags and stopped the service.
        if (!goForeground()) return START_NOT_STICKY
        // A null intent is a system restart after START_STICKY; without the armed flag the service
        // stops and leaves armed as it is.
        if (intent == null && !state.armed) return finish(false).let { START_NOT_STICKY }

        when (intent?.action) {
            ACTION_STOP -> {
                // On the tick's thread, so a running tick cannot turn GPS back on after the stop.
                handler.post { finish(true) }
                return START_NOT_STICKY
            }
            // Ручной запуск: на два часа.
            ACTION_MANUAL ->
                state.manualUntil = System.currentTimeMillis() + Policy.MANUAL_MS
        }

        // Без ключа нечего слать.
        if (keys.load() == null) return finish(true).let { START_NOT_STICKY }
        state.armed = true
        state.running = true
        nextStateAt = 0L // первая прикидка — сразу
        // Removing before posting keeps repeated start commands from running two tick chains at
        // once.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_STICKY // система поднимет после смерти процесса
    }

    private fun goForeground(): Boolean {
        if (foreground) return true
        return try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            ServiceCompat.startForeground(
                this, TrackerNotes.TRACKER_ID,
                notes.build(state.mode, state.nextFrom, queue.count(), state.manualUntil),
                type,
            )
            foreground = true
            true
        } catch (e: Exception) {
            state.armed = false
            state.running = false
            stopSelf()
            false
        }
    }

    private fun loop() {
        val now = System.currentTimeMillis()
        // A missing key ends tracking and disarms it; the loaded value destructures into key and
        // server.
        val auth = keys.load() ?: return finish(true)
        val (key, server) = auth

        // Опрос состояния с сервера, когда подошёл срок.
        if (now >= nextStateAt) {
            val r = Api.state(server, key, BuildConfig.VERSION_NAME)
            when (r.code) {
                200 -> {
                    state.mode = r.mode
                    state.nextFrom = r.nextFromMs
                }
                401 -> {
                    notes.disconnected()
                    return finish(true)
                }
            }
            // A failed poll is retried after 60 s; a 401 has already returned above.
            nextStateAt = now + if (r.code == 200)
                Policy.stateDelayMs(state.mode, state.nextFrom, now) else 60_000L
        }

        val gps = Policy.gpsOn(state.mode, state.manualUntil, now)
        ensureGps(gps)

        // GPS молчит слишком долго — поднимаем заново.
        if (gps && gpsCallback != null &&
            Policy.stalled(SystemClock.uptimeMillis() - lastFixAwake, Policy.GPS_INTERVAL_MS)
        ) {
            ensureGps(false)
            ensureGps(true)
        }

        flush(server, key, now)
        if (!state.running) return // a 401 in flush has finished the service
        queue.pruneOlderThan(now - PointQueue.KEEP_MS)
        val queued = queue.count()

        if (Policy.shouldStop(state.mode, queued, state.manualUntil, state.nextFrom, now)) {
            // Слежка больше не нужна: ставим напоминание и выходим.
            Reminders.schedule(this, state.nextFrom)
            return finish(true)
        }

        notes.update(state.mode, state.nextFrom, queued, state.manualUntil)
        // With GPS off and nothing queued, the tick waits for the next poll, clamped to 5–60 s: a
        // poll due in 3 min gives 60 s, one due in 2 s gives 5 s.
        val delay = if (gps || queued > 0) 5_000L
        else (nextStateAt - now).coerceIn(5_000, 60_000)
        handler.postDelayed(tick, delay)
    }

    private fun flush(server: String, key: String, now: Long) {
        // Called on every tick but sends only after the deadline, so pacing is set by nextSendAt,
        // not by the 5 s tick.
        if (now < nextSendAt) return
        val batch = queue.oldest(Policy.BATCH)
        if (batch.isEmpty()) return

        val r = Api.send(server, key, Payload.body(batch), BuildConfig.VERSION_NAME)
        when {
            r.code in 200..299 -> {
                // Удаляем ровно отправленные точки.
                queue.delete(batch.map { it.id })
                state.lastSentAt = now
                failures = 0
                if (r.mode != Mode.UNKNOWN) state.mode = r.mode
                // Полная пачка — вероятно, есть ещё хвост: шлём почти сразу.
                nextSendAt = now + if (batch.size >= Policy.BATCH) 1_500 else Policy.SEND_EVERY_MS
            }
            // finish sets running to false, which loop checks right after flush returns.
            r.code == 401 -> {
                notes.disconnected()
                finish(true)
            }
            // Сервер отверг пачку целиком — выбрасываем её.
            r.code == 400 -> queue.delete(batch.map { it.id })
            else -> {
                // A server-given delay replaces the backoff and does not count as a failure.
                r.retryAfterMs?.let { nextSendAt = now + it; return }
                failures += 1
                nextSendAt = now + Policy.backoffMs(failures)
            }
        }
    }

    private fun ensureGps(on: Boolean) {
        // Idempotent: a callback is registered only while gpsCallback is null and removed only
        // while it is set.
        if (on && gpsCallback == null) {
            val cb = LocationUpdateCallback { onFix(it) }
            try {
                provider.requestLocationUpdates(
                    Policy.GPS_INTERVAL_MS, 0f, LocationAccuracy.HIGH, thread.looper, cb,
                )
                gpsCallback = cb
                // Стартовый отсчёт «GPS молчит»: иначе первый же тик после
                // включения увидит lastFixAwake=0 и перезапустит поставщика,
                // а с ним и прогрев фикса.
                lastFixAwake = SystemClock.uptimeMillis()
            } catch (e: SecurityException) {
                // gpsCallback stays null, so the next tick with GPS wanted tries again.
                notes.noPermission()
            }
        } else if (!on && gpsCallback != null) {
            provider.removeLocationUpdates(gpsCallback!!)
            gpsCallback = null
        }
    }

    private fun onFix(loc: Location) {
        // Set before the accuracy filter, so even a rejected fix proves the provider is alive and
        // prevents a stall restart.
        lastFixAwake = SystemClock.uptimeMillis()
        // Фиксы с точностью хуже 500 м отбрасываем.
        if (loc.hasAccuracy() && loc.accuracy > Policy.MAX_ACCURACY_M) return

        val point = Point(
            id = 0L,
            atMs = loc.time, // время фикса (UTC)
            lat = loc.latitude,
            lon = loc.longitude,
            accuracy = if (loc.hasAccuracy()) loc.accuracy else null,
            speedMs = if (loc.hasSpeed()) loc.speed else null,
            batt = battery(),
        )
        // lastPoint is only advanced by accepted points and lives in memory, so after a restart
        // the first fix is never treated as a duplicate or a jump.
        if (Policy.isDuplicate(lastPoint, point)) return
        if (Policy.isJump(lastPoint, point, point.speedMs)) return
        lastPoint = point
        queue.add(point)
        state.lastFixAt = point.atMs
    }

    private fun battery(): Int? {
        val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return null
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100 are stored as unknown battery.
        return if (level in 0..100) level else null
    }

    /**
     * clearArmed=false stops this run but keeps the user's armed choice.
     */
    private fun finish(clearArmed: Boolean) {
        if (clearArmed) state.armed = false
        state.running = false
        handler.removeCallbacks(tick)
        ensureGps(false)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        gpsCallback?.let { provider.removeLocationUpdates(it) }
        gpsCallback = null
        state.running = false
        // The tick has been removed first, so quitting does not leave a half-scheduled loop
        // behind.
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "ru.galterel.magistral.tracker.START"
        const val ACTION_STOP = "ru.galterel.magistral.tracker.STOP"
        const val ACTION_MANUAL = "ru.galterel.magistral.tracker.MANUAL"

        /**
         * Uses startForegroundService, which onStartCommand answers by calling goForeground first.
         */
        fun start(ctx: Context, action: String = ACTION_START) {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, TrackerService::class.java).setAction(action),
            )
        }

        fun stop(ctx: Context) {
            // Сначала флаг: даже если процесс не дожил до STOP, следующий
            // Android-перезапуск не вернёт слежку.
            TrackerState(ctx).armed = false
            ctx.startService(
                Intent(ctx, TrackerService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}
