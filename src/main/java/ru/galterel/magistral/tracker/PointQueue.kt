/*
 * Keeps location fixes waiting to be sent in one SQLite table, behind a single helper shared
 * across the process. add appends rows, and oldest returns a batch in at_ms order with id as the
 * tiebreak. Once a batch is handled, its ids go to delete. pruneOlderThan and clear trim the
 * table, and count reports its size.
 */
package ru.galterel.magistral.tracker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite-очередь точек на отправку, упорядоченная по at_ms.
 */
class PointQueue private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "tracker.db", null, 1) {

    /**
     * The at_ms index serves both the ordered read in oldest and the range delete in
     * pruneOlderThan.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, at_ms INTEGER NOT NULL, " +
                "lat REAL NOT NULL, lon REAL NOT NULL, accuracy REAL, speed REAL, batt INTEGER)"
        )
        db.execSQL("CREATE INDEX idx_points_at ON points (at_ms)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * p.id is ignored because AUTOINCREMENT assigns the row id, and null optional fields are left
     * unset so their columns stay NULL.
     */
    fun add(p: Point) {
        writableDatabase.insert("points", null, ContentValues().apply {
            put("at_ms", p.atMs)
            put("lat", p.lat)
            put("lon", p.lon)
            p.accuracy?.let { put("accuracy", it) }
            p.speedMs?.let { put("speed", it) }
            p.batt?.let { put("batt", it) }
        })
    }

    /**
     * The id tiebreak keeps equal timestamps in insertion order, and isNull checks map NULL
     * columns back to null instead of 0.
     */
    fun oldest(limit: Int): List<Point> = readableDatabase.rawQuery(
        "SELECT id, at_ms, lat, lon, accuracy, speed, batt FROM points " +
            "ORDER BY at_ms, id LIMIT ?", arrayOf(limit.toString())
    ).use { c ->
        buildList {
            while (c.moveToNext())
                add(
                    Point(
                        c.getLong(0), c.getLong(1), c.getDouble(2), c.getDouble(3),
                        if (c.isNull(4)) null else c.getFloat(4),
                        if (c.isNull(5)) null else c.getFloat(5),
                        if (c.isNull(6)) null else c.getInt(6)
                    )
                )
        }
    }

    fun delete(ids: List<Long>) {
        // Without this return an empty list would build "id IN ()", which SQLite rejects.
        if (ids.isEmpty()) return
        writableDatabase.delete("points", "id IN (${ids.joinToString(",")})", null)
    }

    fun count(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM points", null
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Удаляет точки старше cutMs; возвращает число удалённых. */
    fun pruneOlderThan(cutMs: Long): Int =
        writableDatabase.delete("points", "at_ms < ?", arrayOf(cutMs.toString()))

    fun clear() {
        writableDatabase.delete("points", null, null)
    }

    /**
     * KEEP_MS = 24 × 3,600,000 = 86,400,000 ms.
     */
    companion object {
        /** Срок хранения точек — сутки. */
        const val KEEP_MS = 24 * 3_600_000L

        @Volatile
        private var inst: PointQueue? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the recheck
         * inside stops two threads from each creating a helper.
         */
        fun get(ctx: Context): PointQueue = inst ?: synchronized(this) {
            inst ?: PointQueue(ctx).also { inst = it }
        }
    }
}
