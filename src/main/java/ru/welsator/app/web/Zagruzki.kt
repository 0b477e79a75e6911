/*
 * Receives WebView download events and hands http(s) URLs to the system DownloadManager, copying
 * the WebView cookies for that URL and the page User-Agent so the server sees the same session.
 * The file name is guessed once and used both as the Downloads target and as the notification
 * title, and a toast reports either the start or any failure.
 */
package ru.welsator.app.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

import ru.welsator.app.R

/**
 * Скачивание файлов из портала: http(s)-загрузки отдаём системному
 * DownloadManager, передавая куки и User-Agent страницы.
 */
class Zagruzki(
    private val контекст: Context,
) : DownloadListener {

    override
    fun onDownloadStart(
        адрес: String,
        userAgent: String?,
        disposition: String?,
        mime: String?,
        размер: Long,
    ) {
        // The prefix check lets both http and https through; any other scheme, such as data: or
        // blob:, returns silently with no toast.
        if (!адрес.startsWith("http")) return

        // Content-Disposition and mime are passed so the name can come from the response rather
        // than only the URL path.
        val имяФайла = URLUtil.guessFileName(адрес, disposition, mime)
        // Any failure, including building the request or enqueue, shows a toast instead of crashing.
        try {
            val запрос = DownloadManager.Request(Uri.parse(адрес)).apply {
                val cookies = CookieManager.getInstance().getCookie(адрес)
                // getCookie gives null when nothing is stored for this URL, and then no Cookie
                // header is sent.
                if (cookies != null) addRequestHeader("Cookie", cookies)
                if (userAgent != null) addRequestHeader("User-Agent", userAgent)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, имяФайла)
                setTitle(имяФайла)
            }
            val dm = контекст.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(запрос)
            Toast.makeText(
                контекст,
                контекст.getString(R.string.skachivaetsya, имяФайла),
                Toast.LENGTH_SHORT,
            ).show()
        } catch (e: Exception) {
            Toast.makeText(контекст, R.string.skachat_ne_vyshlo, Toast.LENGTH_LONG).show()
        }
    }
}
