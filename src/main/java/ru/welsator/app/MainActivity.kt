/*
 * Hosts a web portal inside a single WebView and surrounds it with native screens. onCreate binds
 * the views, configures the WebView and its clients, wires the back button and then starts the
 * update check. Addresses arriving by intent are loaded only when their host is in the allowed
 * set. File-picker requests from the page pass through one pending callback that must be answered
 * exactly once. The message screen, update banner and status-bar tone are driven from outside
 * through the public methods and the JavaScript bridge.
 */
package ru.welsator.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.PathInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import ru.welsator.app.update.ProverkaObnovleniya
import ru.welsator.app.web.PortalChromeClient
import ru.welsator.app.web.PortalWebViewClient
import ru.welsator.app.web.Zagruzki

// Весь сайт открывается внутри WebView.
class MainActivity : ComponentActivity() {

    /**
     * Assigned in setupWeb during onCreate; every method that touches it assumes onCreate has
     * already run.
     */
    lateinit var веб: WebView
        private set
    /**
     * Holds the page's file-chooser callback while the picker is open; null when no request is
     * waiting.
     */
    private var pendingChooser: ValueCallback<Array<Uri>>? = null

    private val updateChecker by lazy { ProverkaObnovleniya(this) }

    private lateinit var messageScreen: LinearLayout
    private lateinit var updateBanner: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Корневой контейнер получает отступы под системные панели и клавиатуру.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.koren)) { vid, vstavki ->
            val otstupy = vstavki.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // Padding covers the larger of bars and keyboard per side, and the insets are returned
            // unconsumed so child views still receive them.
            vid.setPadding(otstupy.left, otstupy.top, otstupy.right, otstupy.bottom)
            vstavki
        }

        messageScreen = findViewById(R.id.ekran_soobshenija)
        updateBanner = findViewById(R.id.plashka_obnovlenija)

        // Runs after the screen views are looked up, because the web clients receive this activity
        // and the screen methods read those lateinit fields.
        setupWeb(savedInstanceState)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (веб.canGoBack()) {
                        веб.goBack()
                    } else {
                        // Backgrounds the task instead of finishing, so the WebView and its page
                        // survive a back press with no history.
                        moveTaskToBack(true)
                    }
                }
            },
        )

        // Started last, once the banner and message views are bound.
        updateChecker.запустить()
    }

    private fun setupWeb(savedInstanceState: Bundle?) {
        веб = findViewById(R.id.veb)
        веб.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Доступ движка к локальным файлам и content-провайдерам закрыт.
            allowFileAccess = false
            allowContentAccess = false
            // Blocks http subresources on https pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Удалённая отладка WebView (chrome://inspect) выключена.
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().setAcceptCookie(true)

        веб.webViewClient = PortalWebViewClient(this)
        веб.webChromeClient = PortalChromeClient(this)
        веб.setDownloadListener(Zagruzki(this))
        // Page scripts can call fonStranicy through the global object named "Dolina".
        веб.addJavascriptInterface(PageThemeBridge(), "Dolina")

        // After recreation the saved history and page are restored instead of being loaded again
        // from the start address; with nothing saved (after a renderer crash) the address loads.
        if (savedInstanceState == null || веб.restoreState(savedInstanceState) == null) {
            // Used when there is no saved state, or restoreState returned null; an absent or
            // rejected intent address falls back to the fixed start page.
            веб.loadUrl(addressFromIntent() ?: "https://portal.example/gost/")
        }
    }

    // Адрес страницы приходит в intent-extra "otkryt". Открываем только
    // адреса разрешённых хостов: интент — это внешний вход, он не должен
    // становиться открытым редиректом.
    private fun addressFromIntent(): String? {
        val adres = intent?.getStringExtra("otkryt") ?: return null
        return adres.takeIf { svoy(it) }
    }

    private fun svoy(adres: String): Boolean {
        val hozyajin = Uri.parse(adres).host?.lowercase() ?: return false
        return hozyajin in PortalWebViewClient.РАЗРЕШЁННЫЕ
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it rather than the launch intent.
        setIntent(intent)
        // A missing or disallowed address returns here, leaving the current page and any message
        // screen untouched.
        val adres = intent.getStringExtra("otkryt")?.takeIf { svoy(it) } ?: return
        скрытьСообщение()
        веб.loadUrl(adres)
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to storage so a session survives the process being killed in
        // the background.
        CookieManager.getInstance().flush()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A WebView removed after its renderer died is not saved.
        if (веб.parent != null) веб.saveState(outState)
    }

    // Выбор файла для загрузки на сайт: запускаем системный пикер и
    // возвращаем результат в WebView.
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingChooser?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode, result.data,
                ),
            )
            // Cleared so a later request does not deliver a second value to an already answered
            // callback.
            pendingChooser = null
        }

    fun открытьВыборФайла(
        ответ: ValueCallback<Array<Uri>>,
        параметры: WebChromeClient.FileChooserParams,
    ) {
        // Any earlier unanswered request is cancelled with null first, since WebView expects each
        // callback to receive exactly one value.
        pendingChooser?.onReceiveValue(null)
        pendingChooser = ответ
        try {
            fileChooserLauncher.launch(параметры.createIntent())
        } catch (_: ActivityNotFoundException) {
            // With no picker app installed, the request is answered with null at once, so the
            // page's file input does not wait forever.
            pendingChooser = null
            ответ.onReceiveValue(null)
        }
    }

    // --- Экраны ---
    fun показатьОбрыв() {
        showMessage(
            заголовок = getString(R.string.oshibka_zagolovok),
            текст = getString(R.string.oshibka_tekst),
            действие = getString(R.string.povtorit),
        ) {
            скрытьСообщение()
            // A null url means no page has loaded yet, so reload would do nothing and the start
            // address is loaded instead.
            if (веб.url != null) {
                веб.reload()
            } else {
                веб.loadUrl("https://portal.example/gost/")
            }
        }
    }

    fun показатьУстарело(приОбновлении: () -> Unit) {
        showMessage(
            заголовок = getString(R.string.ustarelo_zagolovok),
            текст = getString(R.string.ustarelo_tekst),
            действие = getString(R.string.obnovit),
            onClick = приОбновлении,
        )
    }

    private fun showMessage(
        заголовок: String,
        текст: String,
        действие: String,
        onClick: () -> Unit,
    ) {
        findViewById<TextView>(R.id.soobshenie_zagolovok).text = заголовок
        findViewById<TextView>(R.id.soobshenie_tekst).text = текст
        findViewById<Button>(R.id.soobshenie_knopka).apply {
            text = действие
            setOnClickListener { onClick() }
        }
        // Being clickable stops taps from falling through to the WebView underneath.
        messageScreen.isClickable = true
        messageScreen.visibility = View.VISIBLE
    }

    fun скрытьСообщение() {
        messageScreen.visibility = View.GONE
    }

    fun показатьПлашкуОбновления(
        текст: String,
        приОбновлении: () -> Unit,
        приОтказе: () -> Unit,
    ) {
        findViewById<TextView>(R.id.plashka_tekst).text = текст
        findViewById<Button>(R.id.plashka_obnovit).setOnClickListener {
            // Each button hides the banner before running its callback.
            hideBanner()
            приОбновлении()
        }
        findViewById<Button>(R.id.plashka_pozzhe).setOnClickListener {
            hideBanner()
            приОтказе()
        }
        // Starting from alpha 0 makes it fade in over 240 ms, even if it is shown again.
        updateBanner.alpha = 0f
        updateBanner.visibility = View.VISIBLE
        updateBanner.animate()
            .alpha(1f)
            .setDuration(240L)
            .setInterpolator(PathInterpolator(0.32f, 0.72f, 0f, 1f))
            .start()
    }

    private fun hideBanner() {
        updateBanner.visibility = View.GONE
    }

    // Сайт сообщает приложению свою тему по JS-мосту, чтобы иконки
    // статус-бара читались на светлом и тёмном фоне страницы.
    inner class PageThemeBridge {
        @JavascriptInterface
        fun fonStranicy(тон: String) {
            // JavaScript interface methods are called on a WebView background thread, so window
            // changes are posted to the UI thread.
            runOnUiThread {
                // Any tone other than the exact string "тёмный", including an empty or misspelled
                // one, selects light status bars, which means dark icons.
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = тон != "тёмный"
            }
        }
    }
}
