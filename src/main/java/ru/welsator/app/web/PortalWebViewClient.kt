package ru.welsator.app.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent

import ru.welsator.app.MainActivity

/**
 * Решает, куда вести переход: внутри приложения (во WebView) или наружу
 * (в браузер / другое приложение). Только разрешённые домены портала —
 * внутри, всё остальное открывается снаружи.
 *
 * Также: показывает сообщение об обрыве, если страница не загрузилась,
 * сбрасывает историю на странице /login и после загрузки сообщает
 * странице, тёмный у неё фон или светлый.
 */
class PortalWebViewClient(
    private val активность: MainActivity,
) : WebViewClient() {

    companion object {
        /** Домены, которые открываются внутри WebView, а не во внешнем браузере. */
        val РАЗРЕШЁННЫЕ: Set<String> = setOf(
            "portal.example",
            "www.portal.example",
        )

        // Читаем цвет фона body, по его яркости сообщаем странице через
        // мост Dolina, тёмный фон или светлый.
        /**
         * Example: with no rgb digits, or a transparent body (alpha 0), it falls back to 243,236,228,
         * giving l ≈ 237 ('светлый'). A body of rgb(30,30,30) gives 30 ('тёмный').
         */
        private const val ТЕМА_JS =
            "(function(){try{" +
            "var c=getComputedStyle(document.body).backgroundColor.match(/[\\d.]+/g);" +
            "if(!c||c[3]==0)c=[243,236,228];" +
            "var l=0.299*c[0]+0.587*c[1]+0.114*c[2];" +
            "Dolina.fonStranicy(l<128?'тёмный':'светлый');" +
            "}catch(e){}})();"
    }

    /** Флаг обрыва для текущей загрузки — чтобы не прятать сообщение тут же. */
    private var ошибкаЗагрузки = false

    override
    fun shouldOverrideUrlLoading(
        view: WebView,
        запрос: WebResourceRequest,
    ): Boolean {
        val url = запрос.url
        if (url.scheme == "http" || url.scheme == "https") {
            // Exact, lowercased match only: other subdomains and a null host go outside.
            if (url.host?.lowercase() in РАЗРЕШЁННЫЕ) return false
        }
        // Non-http schemes such as mailto: or tel: always land here. Returning true cancels the
        // load in WebView.
        воВнешний(url)
        return true
    }

    private fun воВнешний(адрес: Uri) {
        try {
            if (адрес.scheme == "http" || адрес.scheme == "https") {
                // Outside http(s) links open in a Custom Tab. Other schemes go to whichever app
                // handles ACTION_VIEW.
                CustomTabsIntent.Builder().build().launchUrl(активность, адрес)
            } else {
                активность.startActivity(Intent(Intent.ACTION_VIEW, адрес))
            }
        } catch (e: ActivityNotFoundException) {
            // ничего не открылось — молча, не рушим приложение
        }
    }

    override
    fun onPageStarted(
        view: WebView,
        адрес: String?,
        значок: Bitmap?,
    ) {
        // Reset on each new load so an earlier failure does not keep the message up.
        ошибкаЗагрузки = false
    }

    override
    fun onReceivedError(
        view: WebView,
        запрос: WebResourceRequest,
        ошибка: WebResourceError,
    ) {
        // A failed image or script does not count; only the page itself does.
        if (запрос.isForMainFrame) {
            ошибкаЗагрузки = true
            активность.показатьОбрыв()
        }
    }

    override
    fun onReceivedHttpError(
        view: WebView,
        запрос: WebResourceRequest,
        ответ: WebResourceResponse,
    ) {
        // Обрывом считаем только 5xx и только для главного кадра.
        if (запрос.isForMainFrame && ответ.statusCode >= 500) {
            ошибкаЗагрузки = true
            активность.показатьОбрыв()
        }
    }

    override
    fun doUpdateVisitedHistory(
        view: WebView,
        адрес: String?,
        повтор: Boolean,
    ) {
        // На странице /login история переходов сбрасывается.
        if (адрес != null && Uri.parse(адрес).path == "/login") {
            // Entries before /login are dropped. The path must match exactly, so "/login/" does
            // not.
            view.clearHistory()
        }
    }

    override
    fun onPageFinished(view: WebView, адрес: String?) {
        // onPageFinished also fires after a failed load, so the flag keeps the message visible.
        if (!ошибкаЗагрузки) {
            активность.скрытьСообщение()
        }
        // Сообщаем странице, тёмный у неё фон или светлый.
        view.evaluateJavascript(ТЕМА_JS, null)
    }

    override
    fun onRenderProcessGone(view: WebView, подробности: RenderProcessGoneDetail): Boolean {
        // Процесс отрисовки упал — убираем и уничтожаем мёртвый WebView
        // (он не сохраняется), пересоздаём Activity, не крашимся.
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        активность.recreate()
        // True means the app handled the crash; returning false would kill the app process.
        return true
    }
}
