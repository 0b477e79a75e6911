/*
 * Runs the update check against a local HTTPS server serving target/portal. Each test writes
 * version.json, and the APK where needed, into the app folder before launching MainActivity. The
 * check answers from its own thread, so each test spins the main looper until the banner or the
 * forced screen shows, or until time runs out. The server starts once for the class, at the first
 * test, and stops after the last.
 */
package ru.welsator.app.update

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpsServer
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.welsator.app.MainActivity
import ru.welsator.app.R
import java.io.File
import java.nio.file.Path

/** The update check against the portal stand-in (stubs/PortalStub.java) serving target/portal. */
@RunWith(RobolectricTestRunner::class)
class ProverkaObnovleniyaTest {

    companion object {
        /**
         * The files written here are what the check and the APK download fetch.
         */
        private val folder = File("target/portal/gost/app")

        // Started from a test, not @BeforeClass, so that it takes the TLS provider that Robolectric
        // sets up for the app's code.
        private val portal: HttpsServer by lazy {
            folder.mkdirs()
            PortalStub.start(Path.of("target/portal"))
        }

        @AfterClass
        @JvmStatic
        fun stopPortal() = portal.stop(0)
    }

    @Before
    fun startPortal() {
        // Touching the lazy server makes it start before the first activity launches.
        checkNotNull(portal)
    }

    /**
     * With the default minimum of 2608000, a code of 2608004 must give the banner and not the
     * forced screen. The tests therefore rely on the build's versionCode being at least 2608000
     * and below 2608004.
     */
    private fun serve(code: Int, min: Int = 2608000) = File(folder, "version.json")
        .writeText("""{"versionCode": $code, "versionName": "v$code", "minVersionCode": $min, "apk": "dolina.apk"}""")

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The check answers from its own thread: the main looper runs until [condition] holds, 5 s at most. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        // 100 rounds of 50 ms give 5 s. Idling comes first so the check's posted UI work runs
        // before the condition is read. A check expected to stay false always waits the full 5 s.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text

    @Test
    fun newerVersionShowsBannerAndUpdateOpensInstallerOnDownloadedApk() {
        // Arbitrary bytes, compared with what the installer's content URI returns.
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
        File(folder, "dolina.apk").writeBytes(apk)
        serve(2608004)
        val a = launch()
        assertTrue(waitFor { a.shown(R.id.plashka_obnovlenija) })
        assertEquals(a.getString(R.string.vyshlo_obnovlenie, "v2608004"), a.text(R.id.plashka_tekst))
        a.findViewById<View>(R.id.plashka_obnovit).performClick()
        assertFalse(a.shown(R.id.plashka_obnovlenija))
        assertEquals(a.getString(R.string.obnovlenie_kachaetsya), ShadowToast.getTextOfLatestToast())
        var installer: Intent? = null
        assertTrue(waitFor { shadowOf(a).nextStartedActivity?.also { installer = it } != null })
        with(installer!!) {
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", action to type)
            assertTrue(data!!.scheme == "content" && flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading through the content URI shows FileProvider maps to the downloaded file and
            // the copy kept every byte.
            assertArrayEquals(apk, a.contentResolver.openInputStream(data!!)!!.use { it.readBytes() })
        }
    }

    @Test
    fun versionBelowMinimumShowsForcedScreen() {
        // 2608010 is newer, but the minimum 2608005 is above the build, so the forced screen wins
        // and the banner stays hidden.
        serve(2608010, min = 2608005)
        val a = launch()
        assertTrue(waitFor { a.shown(R.id.ekran_soobshenija) })
        assertEquals(a.getString(R.string.ustarelo_zagolovok), a.text(R.id.soobshenie_zagolovok))
        assertEquals(a.getString(R.string.obnovit), a.text(R.id.soobshenie_knopka))
        assertFalse(a.shown(R.id.plashka_obnovlenija))
    }

    @Test
    fun declinedVersionIsNotOfferedAgainButANewerOneIs() {
        serve(2608004)
        val a = launch()
        assertTrue(waitFor { a.shown(R.id.plashka_obnovlenija) })
        a.findViewById<View>(R.id.plashka_pozzhe).performClick()
        assertFalse(a.shown(R.id.plashka_obnovlenija))
        // Preferences last for the whole test, so this launch sees the declined 2608004 and shows
        // nothing. A newer 2608005 differs from the declined code and is offered.
        val again = launch()
        assertFalse(waitFor { again.shown(R.id.plashka_obnovlenija) })
        serve(2608005)
        val newer = launch()
        assertTrue(waitFor { newer.shown(R.id.plashka_obnovlenija) })
    }

    @Test
    fun missingVersionFileShowsNothing() {
        // Without the file the server answers 404, reading fails and the check shows nothing.
        File(folder, "version.json").delete()
        val a = launch()
        assertFalse(waitFor { a.shown(R.id.plashka_obnovlenija) || a.shown(R.id.ekran_soobshenija) })
    }

    @Test
    fun missingApkToastsFailure() {
        File(folder, "dolina.apk").delete()
        // Code 2608000 with minimum 2608005 brings up the forced screen, whose button starts the
        // download. The APK address then answers 404, so the download fails, a toast follows and
        // no installer starts.
        serve(2608000, min = 2608005)
        val a = launch()
        assertTrue(waitFor { a.shown(R.id.ekran_soobshenija) })
        a.findViewById<View>(R.id.soobshenie_knopka).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.obnovlenie_ne_soshlos) })
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
