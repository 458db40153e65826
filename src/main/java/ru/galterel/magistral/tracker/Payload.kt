/*
 * Builds one upload body: a points array with one object per point; org.json's put removes a key
 * whose value is null, so missing fields are omitted.
 */
package ru.galterel.magistral.tracker

import org.json.JSONArray
import org.json.JSONObject

/** Тело одной пачки точек; пустые поля не пишутся. */
object Payload {
    fun body(points: List<Point>): String = JSONObject().put(
        "points",
        JSONArray(points.map {
            JSONObject().put("at", it.atMs).put("lat", it.lat).put("lon", it.lon)
                .put("accuracy", it.accuracy).put("speed", it.speedMs).put("batt", it.batt)
        }),
    ).toString()
}
