package ru.galterel.magistral.tracker

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Политика GPS и отправки — чистые решения без Android.
 */
object Policy {
    /** Размер пачки точек. */
    const val BATCH = 200
    /** Окно ручного включения GPS. */
    const val MANUAL_MS = 2 * 3_600_000L
    /** Интервал state-запроса в активном режиме. */
    const val STATE_EVERY_ACTIVE_MS = 120_000L
    /** Интервал state-запроса в ожидании/простое. */
    const val STATE_EVERY_WAIT_MS = 300_000L
    /** Самый короткий «спать до» не короче этого (и не длиннее ожидания). */
    const val STATE_MIN_MS = 30_000L
    /** Не останавливаемся, если старт ближе этого. */
    const val KEEP_AWAKE_BEFORE_MS = 3 * 3_600_000L
    /** Напоминание за столько до начала окна. */
    const val REMIND_BEFORE_MS = 60 * 60_000L
    /** Интервал обновления GPS. */
    const val GPS_INTERVAL_MS = 5_000L
    /** Базовый интервал отправки. */
    const val SEND_EVERY_MS = 10_000L
    /** Зависание: ни одного фикса столько наяву... */
    const val STALL_MIN_MS = 120_000L
    /** ...или столько интервалов GPS, если это дольше. */
    const val STALL_INTERVALS = 5
    /** Худшее приемлемое качество фикса (метры). */
    const val MAX_ACCURACY_M = 500f
    /** Окно сравнения соседних фиксов. */
    private const val JUMP_WINDOW_MS = 300_000L
    /** Минимальная подозрительная скорость между фиксами (м/с). */
    private const val JUMP_MIN_IMPLIED_MPS = 20f
    /** ...но не ниже скорости, которую сам чип допускает, помноженной на это. */
    private const val JUMP_RATIO = 5f
    /** Прыжок проверяется, только если точность эталона не хуже этого (м). */
    private const val JUMP_MAX_REFERENCE_ACCURACY_M = 200f

    /** Включён ли свой GPS: активный режим — всегда, ручной спрос
     *  — пока таймер не истёк. */
    fun gpsOn(mode: Mode, manualUntil: Long, now: Long): Boolean =
        mode.active || manualUntil > now

    /** Пауза до следующего state-контакта с бэком. Ориентир — ближайший
     *  видимый старт: не проспать, но и не жечь сеть в простое. */
    fun stateDelayMs(mode: Mode, nextFrom: Long?, now: Long): Long {
        // Active mode ignores the start time and polls at a fixed interval.
        if (mode.active) return STATE_EVERY_ACTIVE_MS
        val delta = if (nextFrom != null && nextFrom > now) nextFrom - now else Long.MAX_VALUE
        // Examples: start 10 s away gives 30 s, start 2 min away gives 2 min, and a start 1 h
        // away, already past or unknown gives 5 min.
        return delta.coerceIn(STATE_MIN_MS, STATE_EVERY_WAIT_MS)
    }

    /** Остановка: простой, очередь пуста, ручное окно истекло, старт
     *  неизвестен или дальше KEEP_AWAKE_BEFORE_MS. */
    fun shouldStop(
        mode: Mode,
        queued: Int,
        manualUntil: Long,
        nextFrom: Long?,
        now: Long
    ): Boolean = mode == Mode.IDLE
            && queued <= 0
            && manualUntil <= now
            && (nextFrom == null || nextFrom - now > KEEP_AWAKE_BEFORE_MS)

    /** Запуск при открытии: активный режим, ожидание, непустая очередь
     *  или старт ближе KEEP_AWAKE_BEFORE_MS. */
    fun startOnOpen(mode: Mode, queued: Int, nextFrom: Long?, now: Long): Boolean =
        mode.active
                || mode == Mode.WAIT
                || queued > 0
                || nextFrom != null && nextFrom - now <= KEEP_AWAKE_BEFORE_MS

    /** Экспоненциальная пауза после неудачных отправок, потолок 5 минут. */
    fun backoffMs(failures: Int): Long =
        if (failures <= 0) 0 else (SEND_EVERY_MS shl (failures - 1).coerceAtMost(5))
            .coerceAtMost(300_000L)

    /** true, если GPS слишком долго молчит. */
    fun stalled(sinceLastFixAwakeMs: Long, intervalMs: Long): Boolean =
        sinceLastFixAwakeMs >= max(STALL_MIN_MS, intervalMs * STALL_INTERVALS)

    /** Junk-фильтр: prev — последний фикс, прошедший в очередь. true,
     *  если скорость между фиксами выше JUMP_MIN_IMPLIED_MPS и выше
     *  скорости чипа, умноженной на JUMP_RATIO. Проверяется, только если
     *  эталон достаточно точен, а интервал от 1 с до JUMP_WINDOW_MS. */
    fun isJump(prev: Point?, next: Point, chipSpeed: Float?): Boolean {
        // Without a reference fix or a chip speed there is nothing to compare against, so the fix
        // is accepted.
        if (prev == null || chipSpeed == null) return false
        // A missing accuracy counts as the worst possible, which skips the check.
        if ((prev.accuracy ?: Float.MAX_VALUE) > JUMP_MAX_REFERENCE_ACCURACY_M) return false
        val dt = next.atMs - prev.atMs
        // Gaps under 1 s would turn small jitter into huge speeds, and zero or negative gaps would
        // break the division. Gaps over 5 min may be real travel.
        if (dt !in 1_000L..JUMP_WINDOW_MS) return false
        val speed = (distanceM(
            prev.lat,
            prev.lon,
            next.lat,
            next.lon
        ) / (dt / 1000.0)).toFloat()
        // Both limits must be exceeded. With a chip speed of 2 m/s, anything over 20 m/s is a
        // jump. With 10 m/s, the fix needs over 50 m/s.
        return speed > JUMP_MIN_IMPLIED_MPS &&
                speed > chipSpeed * JUMP_RATIO
    }

    /** Двойник предыдущей точки: то же время и те же координаты. */
    fun isDuplicate(prev: Point?, next: Point): Boolean =
        prev != null &&
                prev.atMs == next.atMs &&
                prev.lat == next.lat &&
                prev.lon == next.lon

    /** Дистанция между двумя WGS84-точками, м (Хаверсин). */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // sin and cos take radians.
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLat = p2 - p1
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { s -> s * s } + cos(p1) * cos(p2) * sin(dLon / 2).let { s -> s * s }
        // Диаметр Земли в метрах (2R).
        return 12_742_017.6 * asin(sqrt(a))
    }

    /** Разбор Retry-After в секундах (1..3600). Плохой
     *  заголовок → минута. */
    fun retryAfterMs(header: String?): Long =
        header?.trim()?.toLongOrNull()?.takeIf { it in 1L..3600L }?.let { it * 1000L }
            ?: 60_000L

}
