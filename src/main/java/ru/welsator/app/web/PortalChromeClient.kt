package ru.welsator.app.web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import ru.welsator.app.MainActivity

/**
 * Chrome клиент: выбор файла из <input type="file"> передаём в MainActivity,
 * которая показывает системное окно выбора.
 */
class PortalChromeClient(
    private val активность: MainActivity,
) : WebChromeClient() {

    /**
     * Returning true hands the callback to MainActivity, which must call onReceiveValue exactly
     * once, with null on cancel. Otherwise WebView will not open another chooser.
     */
    override
    fun onShowFileChooser(
        view: WebView,
        ответ: ValueCallback<Array<Uri>>,
        параметры: FileChooserParams,
    ): Boolean {
        активность.открытьВыборФайла(ответ, параметры)
        return true
    }
}
