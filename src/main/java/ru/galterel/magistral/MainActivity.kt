/*
 * Builds a screen of four buttons that start or stop TrackerService, switch on two hours of manual
 * GPS, or check for an update. It then asks for whichever location permissions are still missing,
 * plus the notification permission on Android 13 and later. Finally it schedules a background
 * update check and starts the tracker only when a driver key is stored and Policy.startOnOpen
 * accepts the saved mode, the queued point count and the next window start.
 */
package ru.galterel.magistral

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import ru.galterel.magistral.tracker.Policy
import ru.galterel.magistral.tracker.PointQueue
import ru.galterel.magistral.tracker.TrackerService
import ru.galterel.magistral.tracker.TrackerState

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            button("Включить трекер") { TrackerService.start(this@MainActivity) }
            button("Выключить трекер") { TrackerService.stop(this@MainActivity) }
            button("GPS на 2 часа") { TrackerService.start(this@MainActivity, TrackerService.ACTION_MANUAL) }
            button("Проверить обновление") { Updates.checkNow(this@MainActivity) }
        })

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is asked
        // for only there.
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Request code 1 is never read back in this class; what follows runs whether or not the
        // user grants anything.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)

        Updates.checkLater(this)
        val state = TrackerState(this)
        // Without a stored key, load() is null and opening never starts the tracker, whatever the
        // policy says.
        if (KeyStore(this).load() != null &&
            Policy.startOnOpen(state.mode, PointQueue.get(this).count(), state.nextFrom, System.currentTimeMillis())
        ) TrackerService.start(this)
    }

    private fun LinearLayout.button(label: String, onClick: () -> Unit) =
        addView(Button(context).apply {
            text = label
            setOnClickListener { onClick() }
        })
}
