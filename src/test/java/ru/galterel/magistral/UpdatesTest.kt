/*
 * Exercises Updates against UpdateHost, which serves whatever JSON manifest the test writes into
 * its file. The tests cover the check on opening with its 12-hour gap and skip button, and manual
 * checks with their toasts and download intent. They also cover installFrom with a given link,
 * manifests refused for a foreign link or a malformed checksum, and Domains.isOurs. Tests open
 * MainActivity with permissions granted, so no permission dialog appears, and usually mark the
 * check as just done so opening does not fetch. Background results are awaited with waitFor, which
 * idles the main looper.
 */
package ru.galterel.magistral

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.UpdateHost

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * The temp file is deleted at once, so the host has no manifest until serve() writes one.
     */
    private val host = UpdateHost(File.createTempFile("version", ".json").also { it.delete() })
    /**
     * On a host in Domains' list, so it passes isOurs.
     */
    private val apk = "https://updates-host.example/app/magistral.apk"

    @After
    fun tearDown() = host.stop()

    /**
     * versionName becomes 0.9.<code>; the default sha256 has 64 hex characters, the length of a
     * SHA-256 digest in hex.
     */
    private fun serve(code: Int, url: String = apk, sha: String = "ab".repeat(32)) = host.manifest.writeText(
        JSONObject().put("versionCode", code).put("versionName", "0.9.$code").put("url", url).put("sha256", sha).toString(),
    )

    /** Opens the app with its permissions given; checked keeps checkLater on open from fetching. */
    private fun open(checked: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // commit() writes synchronously, so the value is in place before the activity's checkLater
        // reads it.
        if (checked) prefs(app).edit().putLong("checkedAt", System.currentTimeMillis()).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun prefs(c: Context) = c.getSharedPreferences("magistral.updates", Context.MODE_PRIVATE)

    /**
     * The toast count is taken before the action, so an older toast is not taken as the result.
     */
    private fun toastAfter(action: () -> Unit): String? {
        val before = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun checkLaterOffersANewerVersionOncePer12HoursAndSkipHoldsIt() {
        serve(14)
        // Code 14 is above the installed version, which a manifest of 13 does not exceed, so
        // opening offers an update.
        val activity = open(checked = false)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Доступна новая версия", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // A second checkLater right after the first must not fetch within 12 hours; the sleep
        // gives a stray fetch time to show up in hits.
        Updates.checkLater(activity)
        Thread.sleep(300)
        assertEquals(1, host.hits)

        // The neutral button is the skip choice; it stores 14 as the skipped code.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor { prefs(activity).getInt("skipped", 0) == 14 }
        // Resetting checkedAt forces the next checkLater to fetch, yet the skipped version must
        // not raise a new dialog.
        prefs(activity).edit().putLong("checkedAt", 0L).commit()
        Updates.checkLater(activity)
        waitFor { host.hits == 2 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun checkNowToastsLatestOrFailureAndOpensANewerDownload() {
        val activity = open()
        serve(13)
        val check = activity.button("Проверить обновление")
        // The toast names the installed versionName 0.9.4, not the served 0.9.13.
        assertEquals("У вас последняя версия — 0.9.4", toastAfter { check.performClick() })
        // With no manifest file the fetch fails.
        host.manifest.delete()
        assertTrue(toastAfter { Updates.checkNow(activity) }!!.startsWith("Не удалось проверить"))
        serve(14)
        Updates.checkNow(activity)
        // A newer version found by checkNow ends with an ACTION_VIEW intent for the manifest's apk
        // link.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(apk, open.dataString)
    }

    @Test
    fun installFromOpensTheGivenLinkWhenTheManifestNamesAnother() {
        val activity = open()
        serve(13)
        val other = "https://updates-host.example/app/magistral-0.9.5.apk"
        // The manifest serves 13, which is not newer, yet installFrom opens the given link.
        Updates.installFrom(activity, other)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(other, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun manifestWithAForeignUrlOrABadSha256IsIgnored() {
        val activity = open()
        // The host is not in Domains' list, so the manifest is refused even though its version is
        // newer.
        serve(14, url = "https://elsewhere.example/magistral.apk")
        assertTrue(toastAfter { Updates.checkNow(activity) }!!.startsWith("Не удалось проверить"))
        serve(14, sha = "not-a-sha")
        assertTrue(toastAfter { Updates.checkNow(activity) }!!.startsWith("Не удалось проверить"))
    }

    @Test
    fun domainsAcceptOnlyHttpsOnOwnHostsOrUnderDebugBase() {
        assertTrue(Domains.isOurs(apk, null))
        assertTrue(Domains.isOurs("https://app-backend.example/app.apk", null))
        assertFalse(Domains.isOurs("http://updates-host.example/app.apk", null))
        assertFalse(Domains.isOurs("https://updates-host.example.evil.example/app.apk", null))
        // The part before @ is user info, so the URI's host is the domain after it and the check
        // fails.
        assertFalse(Domains.isOurs("https://updates-host.example@evil.example/app.apk", null))
        assertTrue(Domains.isOurs("http://127.0.0.1:8080/app.apk", "http://127.0.0.1:8080"))
        // The debug prefix gets a trailing slash before matching, so a host that merely starts
        // with the same text does not pass.
        assertFalse(Domains.isOurs("http://127.0.0.1:8080.evil.example/app.apk", "http://127.0.0.1:8080"))
    }
}
