package ru.galterel.magistral

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds: the app's threads post their results there. */
fun waitFor(ms: Long = 10_000, step: () -> Unit = {}, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        step()
        Thread.sleep(20)
    }
}

/** The button of MainActivity's screen that bears this label. */
fun Activity.button(label: String): Button {
    val screen = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until screen.childCount).map { screen.getChildAt(it) as Button }.first { it.text == label }
}
