package ru.welsator.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path

/**
 * The start (README): does Android's part, launching MainActivity with the `otkryt` address from
 * -Dotkryt when given, with the portal stand-in serving stubs/portal, and prints what shows.
 */
@RunWith(RobolectricTestRunner::class)
class Zapusk {

    @Test
    fun start() {
        PortalStub.start(Path.of("stubs/portal"))
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("otkryt", System.getProperty("otkryt"))
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = a.findViewById<View>(R.id.ekran_soobshenija)
        val banner = a.findViewById<View>(R.id.plashka_obnovlenija)
        // The update check answers from a background thread: it gets five seconds.
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (screen.isShown || banner.isShown) break
            Thread.sleep(100)
        }
        fun text(id: Int) = a.findViewById<TextView>(id).text
        println("loaded: " + shadowOf(a.веб).lastLoadedUrl)
        println("message screen: " + if (screen.isShown) "${text(R.id.soobshenie_zagolovok)} / ${text(R.id.soobshenie_tekst)} [${text(R.id.soobshenie_knopka)}]" else "hidden")
        println("update banner: " + if (banner.isShown) "${text(R.id.plashka_tekst)} [${text(R.id.plashka_pozzhe)}] [${text(R.id.plashka_obnovit)}]" else "hidden")
    }
}
