/*
 * Lets callers receive location fixes through a plain callback instead of a LocationListener.
 * requestLocationUpdates first requires either location permission. It then wraps the callback in
 * a listener, registers it with LocationManager on the given looper and remembers the pair.
 * removeLocationUpdates later finds the listener by the same callback object and unregisters it.
 */
package ru.galterel.magistral.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

enum class LocationAccuracy(val provider: String) {
    HIGH(LocationManager.GPS_PROVIDER),
}

fun interface LocationUpdateCallback {
    fun onLocation(location: Location)
}

/** Фиксы от LocationManager; без разрешения на геолокацию — SecurityException. */
class NativeLocationProvider(ctx: Context) {
    private val ctx = ctx.applicationContext
    private val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Keyed by the caller's callback object, so removal needs only that object.
     */
    private val listeners = HashMap<LocationUpdateCallback, LocationListener>()

    fun requestLocationUpdates(
        intervalMs: Long,
        minDistanceM: Float,
        accuracy: LocationAccuracy,
        looper: Looper,
        callback: LocationUpdateCallback,
    ) {
        // Either permission passes; throwing here happens before any listener is registered or
        // stored.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) throw SecurityException("no location permission")
        val listener = LocationListener { callback.onLocation(it) }
        manager.requestLocationUpdates(accuracy.provider, intervalMs, minDistanceM, listener, looper)
        // Stored only after the manager call returns, so a registration that throws leaves no
        // entry behind.
        listeners[callback] = listener
    }

    fun removeLocationUpdates(callback: LocationUpdateCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
