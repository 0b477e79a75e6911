/*
 * Robolectric tests that drive MainActivity from outside. Each test launches it with an optional
 * `otkryt` extra. Then it calls the WebView's client callbacks directly, in the order a WebView
 * would, and checks the shadow's loaded address, the message screen, started intents and toasts.
 * Three nested shadows replace FileChooserParams.parseResult, DownloadManager.enqueue and
 * CookieManager.getInstance. Each one applies only to the test whose @Config names it.
 */
package ru.welsator.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.RoboCookieManager
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The address expected whenever no acceptable `otkryt` address is given, after a failed first
     * load, and after a renderer crash.
     */
    private val start = "https://portal.example/gost/"
    /**
     * An intent carrying this extra key is counted as a Custom Tab launch; a plain ACTION_VIEW
     * intent lacks it.
     */
    private val tab = "android.support.customtabs.extra.SESSION"

    /**
     * setup() runs the activity through create, start and resume, so the first load has already
     * been requested. A null `otkryt` still puts the extra, with a null value.
     */
    private fun launch(otkryt: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("otkryt", otkryt)).setup()

    /**
     * The shadow records the last loaded address, reload and goBack counts, history entries and
     * the registered listeners and clients.
     */
    private val MainActivity.web get() = shadowOf(веб)
    /**
     * The client the activity registered; the tests call its callbacks themselves instead of
     * loading real pages.
     */
    private val MainActivity.client get() = web.webViewClient
    private val MainActivity.screenShown get() = findViewById<View>(R.id.ekran_soobshenija).visibility == View.VISIBLE

    /**
     * Only the address and the main-frame flag vary; `mainFrame = false` stands for a subresource
     * such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * A response with no body, used only for its status code.
     */
    private fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "status", emptyMap(), null)

    @Test
    fun startOpensPortalWithSafeSettingsAndInsetPadding() {
        val a = launch().get()
        assertEquals(start, a.web.lastLoadedUrl)
        with(a.веб.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && !allowFileAccess && !allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        val root = a.findViewById<View>(R.id.koren)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        ViewCompat.dispatchApplyWindowInsets(root, insets.build())
        assertEquals(listOf(0, 40, 0, 300), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun otkrytOpensOnlyPortalHosts() {
        // The host check ignores case and accepts the www form. A subdomain, another host or a
        // bare path falls back to `start`.
        assertEquals("https://WWW.portal.example/nomer/5", launch("https://WWW.portal.example/nomer/5").get().web.lastLoadedUrl)
        for (other in listOf("https://evil.example/x", "https://sub.portal.example/x", "/nomer/5")) {
            assertEquals(start, launch(other).get().web.lastLoadedUrl)
        }
    }

    @Test
    fun recreatedActivityRestoresStateAndRetryLoadsStartWhenNothingLoaded() {
        val c = launch()
        val a = c.get()
        // As after a first load that failed before any page came: no address yet.
        for (f in listOf("originalUrl", "lastUrl")) ReflectionHelpers.setField(a.web, f, null)
        a.показатьОбрыв()
        a.findViewById<View>(R.id.soobshenie_knopka).performClick()
        assertEquals(start, a.web.lastLoadedUrl)
        assertFalse(a.screenShown)
        a.web.pushEntryToHistory("https://portal.example/nomer/3")
        assertEquals("https://portal.example/nomer/3", c.recreate().get().web.lastLoadedUrl)
    }

    @Test
    fun newIntentLoadsOnlyPortalAddressInRunningActivity() {
        val c = launch()
        val a = c.get()
        // singleTask makes a later intent reach the running instance through onNewIntent. A
        // foreign address leaves the failure screen and the loaded page as they were. A portal
        // address hides the screen and loads.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, a.packageManager.getActivityInfo(a.componentName, 0).launchMode)
        a.показатьОбрыв()
        c.newIntent(Intent().putExtra("otkryt", "https://evil.example/x"))
        assertTrue(a.screenShown)
        assertEquals(start, a.web.lastLoadedUrl)
        c.newIntent(Intent().putExtra("otkryt", "https://portal.example/nomer/7"))
        assertFalse(a.screenShown)
        assertEquals("https://portal.example/nomer/7", a.web.lastLoadedUrl)
    }

    @Test
    fun linksStayInsideOrGoToCustomTabOrViewAndNeverCrash() {
        val a = launch().get()
        // A portal link over http with a mixed-case host stays in the WebView, so the method
        // returns false. Another host opens in a Custom Tab, and mailto goes out as a plain
        // ACTION_VIEW.
        assertFalse(a.client.shouldOverrideUrlLoading(a.веб, request("http://Portal.example/nomer/1")))
        assertTrue(a.client.shouldOverrideUrlLoading(a.веб, request("https://sub.portal.example/")))
        val custom = shadowOf(a).nextStartedActivity
        assertTrue(custom.data.toString() == "https://sub.portal.example/" && custom.hasExtra(tab))
        assertTrue(a.client.shouldOverrideUrlLoading(a.веб, request("mailto:info@portal.example")))
        val mail = shadowOf(a).nextStartedActivity
        assertTrue(mail.action == Intent.ACTION_VIEW && mail.data.toString() == "mailto:info@portal.example" && !mail.hasExtra(tab))
        // From here startActivity throws when no app resolves the intent. tel and foreign links
        // must still return true and start nothing.
        shadowOf(a.application).checkActivities(true)
        assertTrue(a.client.shouldOverrideUrlLoading(a.веб, request("tel:+70000000000")))
        assertTrue(a.client.shouldOverrideUrlLoading(a.веб, request("https://booking.example/")))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun failureScreenShowsOnlyForMainFrameFailuresAndRetries() {
        val a = launch().get()
        // A failed subresource and an HTTP error reported before onPageStarted must both leave the
        // screen hidden.
        a.client.onReceivedError(a.веб, request("https://portal.example/logo.png", mainFrame = false), error)
        a.client.onReceivedHttpError(a.веб, request(start), status(404))
        assertFalse(a.screenShown)

        a.client.onPageStarted(a.веб, start, null)
        // An HTTP error arriving between onPageStarted and onPageFinished shows the screen once
        // the page finishes. Retry then hides it and reloads exactly once.
        a.client.onReceivedHttpError(a.веб, request(start), status(503))
        a.client.onPageFinished(a.веб, start)
        assertTrue(a.screenShown && a.findViewById<View>(R.id.ekran_soobshenija).isClickable)
        assertEquals(a.getString(R.string.oshibka_zagolovok), a.findViewById<TextView>(R.id.soobshenie_zagolovok).text)
        val button = a.findViewById<TextView>(R.id.soobshenie_knopka)
        assertEquals(a.getString(R.string.povtorit), button.text)
        button.performClick()
        assertFalse(a.screenShown)
        assertEquals(1, a.web.reloadInvocations)

        // A main-frame network error shows the screen at once, and the next clean start-and-finish
        // hides it.
        a.client.onReceivedError(a.веб, request(start), error)
        assertTrue(a.screenShown)
        a.client.onPageStarted(a.веб, start, null)
        a.client.onPageFinished(a.веб, start)
        assertFalse(a.screenShown)
    }

    @Test
    fun backGoesBackThenToBackgroundAndLoginClearsHistory() {
        val a = launch().get()
        // Back goes back while history allows; otherwise the task moves to the background and the
        // activity does not finish.
        a.web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.web.goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack && !a.isFinishing)

        // Only the address with `?next=` is expected to clear history; the plain `/login/` path
        // leaves it.
        a.client.doUpdateVisitedHistory(a.веб, "https://portal.example/login/", false)
        assertFalse(a.web.wasClearHistoryCalled())
        a.client.doUpdateVisitedHistory(a.веб, "https://portal.example/login?next=/gost/", false)
        assertTrue(a.web.wasClearHistoryCalled())
    }

    @Test
    @Config(shadows = [ChooserResult::class])
    fun fileChooserAnswersPickCancelPendingAndMissingApp() {
        val a = launch().get()
        val answers = mutableListOf<kotlin.Pair<Int, List<Uri>?>>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each chooser call records its number with the URIs it was answered with, or null.
        // `answer` returns a result for the last picker started for result.
        fun choose(n: Int) = assertTrue(a.web.webChromeClient.onShowFileChooser(a.веб, { answers += n to it?.toList() }, params))
        fun answer(code: Int, data: Intent?) = shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, code, data) }

        // Call 1 picks a URI and call 2 cancels. Call 3 is still pending when call 4 starts, and
        // each is expected to be answered null. Call 5 finds no picker app and must be answered
        // null too, so no callback is left unanswered.
        choose(1)
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        choose(2)
        answer(Activity.RESULT_CANCELED, null)
        choose(3)
        choose(4)
        shadowOf(a.application).checkActivities(true)
        choose(5)
        assertEquals(listOf(1 to listOf(Uri.parse("content://media/1")), 2 to null, 3 to null, 4 to null, 5 to null), answers)
    }

    @Test
    fun downloadGoesToDownloadManagerWithSessionAndBlobIsIgnored() {
        val a = launch().get()
        CookieManager.getInstance().setCookie("https://portal.example/", "sid=42")
        // A blob address is skipped, so exactly one request reaches DownloadManager.
        a.web.downloadListener.onDownloadStart("blob:https://portal.example/1", "UA", null, "application/pdf", 10)
        a.web.downloadListener.onDownloadStart("https://portal.example/f/schet.pdf", "UA/1", "attachment; filename=\"schet.pdf\"", "application/pdf", 10)
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://portal.example/f/schet.pdf", request.uri.toString())
        // The request carries the session cookie from CookieManager and the page's own User-Agent.
        // The file name comes from Content-Disposition and lands in Download/.
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("Cookie", "sid=42"), Pair("User-Agent", "UA/1"))))
        assertTrue(request.destination.toString().endsWith("/Download/schet.pdf"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals(a.getString(R.string.skachivaetsya, "schet.pdf"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [FailingDownloads::class])
    fun downloadFailureShowsToast() {
        val a = launch().get()
        // With enqueue throwing SecurityException, and null user agent, disposition and type, the
        // failure toast is expected rather than a crash.
        a.web.downloadListener.onDownloadStart("https://portal.example/f/a.pdf", null, null, null, 0)
        assertEquals(a.getString(R.string.skachat_ne_vyshlo), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageThemeSetsStatusBarIcons() {
        val a = launch().get()
        a.client.onPageFinished(a.веб, start)
        // The script injected after each page reports the page background to the `Dolina`
        // interface.
        assertTrue(a.web.lastEvaluatedJavascript.contains("Dolina.fonStranicy"))
        val bridge = a.web.getJavascriptInterface("Dolina") as MainActivity.PageThemeBridge
        val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
        // The bridge is called off the main thread, so its effect is posted; idling the main
        // looper applies it. The exact value turns light status-bar icons off. The value with a
        // trailing space turns them on, so the match does not trim.
        Thread { bridge.fonStranicy("тёмный") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(bars.isAppearanceLightStatusBars)
        bridge.fonStranicy("тёмный ")
        assertTrue(bars.isAppearanceLightStatusBars)
    }

    @Test
    fun rendererCrashRecreatesActivity() {
        val c = launch()
        val a = c.get()
        a.web.pushEntryToHistory("https://portal.example/nomer/3")
        // Returning true keeps the app process alive; the recreation is posted, hence the idle.
        assertTrue(a.client.onRenderProcessGone(a.веб, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(a, c.get())
        assertFalse(c.get().isFinishing)
        // The dead WebView is taken out and destroyed, not restored: the start address loads.
        assertTrue(a.web.wasDestroyCalled() && a.веб.parent == null)
        assertEquals(start, c.get().web.lastLoadedUrl)
    }

    @Test
    @Config(shadows = [CountingCookies::class])
    fun pauseFlushesCookies() {
        val c = launch()
        // The counter is static and launch may already flush, so it is reset just before pause,
        // which must flush exactly once.
        CountingCookies.flushes = 0
        c.pause()
        assertEquals(1, CountingCookies.flushes)
    }

    /** WebView's parser of a chooser's result does not run here: a pick gives its uri, anything else null. */
    @Implements(FileChooserParams::class)
    class ChooserResult {
        companion object {
            @Implementation
            @JvmStatic
            fun parseResult(code: Int, data: Intent?) = data?.data?.takeIf { code == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    /**
     * Every enqueue throws, as when downloads are turned off on the device.
     */
    @Implements(DownloadManager::class)
    class FailingDownloads {
        @Implementation
        fun enqueue(request: DownloadManager.Request): Long = throw SecurityException("downloads disabled")
    }

    /**
     * getInstance hands out one shared cookie manager whose flush only counts.
     */
    @Implements(CookieManager::class)
    class CountingCookies {
        companion object {
            var flushes = 0
            private val cookies = object : RoboCookieManager() {
                override fun flush() {
                    flushes++
                }
            }

            @Implementation
            @JvmStatic
            fun getInstance(): CookieManager = cookies
        }
    }
}
