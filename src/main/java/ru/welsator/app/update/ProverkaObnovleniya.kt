package ru.welsator.app.update

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import ru.welsator.app.BuildConfig
import ru.welsator.app.MainActivity
import ru.welsator.app.R
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * Проверка обновлений: портал выкладывает app/version.json
 * ({"versionCode", "versionName", "minVersionCode", "apk"}). Слишком старая версия получает экран
 * «Версия устарела», более новая версия — плашку, от которой можно отказаться.
 */
class ProverkaObnovleniya(
    private val активность: MainActivity,
) {

    private val настройки = активность.getSharedPreferences("obnovleniya", Context.MODE_PRIVATE)

    fun запустить() {
        // Network on a background thread, screens on the UI thread. No network or a bad answer
        // shows nothing.
        thread {
            val адрес = URL(BuildConfig.BASE_URL + "app/version.json")
            val версия: JSONObject
            val apk: URL
            try {
                версия = JSONObject(адрес.readText())
                // The APK address may be relative to version.json.
                apk = URL(адрес, версия.getString("apk"))
            } catch (e: Exception) {
                return@thread
            }
            val код = версия.optInt("versionCode")
            val имя = версия.optString("versionName")
            val минимум = версия.optInt("minVersionCode")
            активность.runOnUiThread {
                if (BuildConfig.VERSION_CODE < минимум) {
                    активность.показатьУстарело { обновить(apk) }
                } else if (код > BuildConfig.VERSION_CODE && код != настройки.getInt(ОТКАЗ, 0)) {
                    активность.показатьПлашкуОбновления(
                        активность.getString(R.string.vyshlo_obnovlenie, имя),
                        { обновить(apk) },
                        { настройки.edit().putInt(ОТКАЗ, код).apply() },
                    )
                }
            }
        }
    }

    // Скачиваем APK в кэш и отдаём системному установщику через FileProvider.
    private fun обновить(apk: URL) {
        Toast.makeText(активность, R.string.obnovlenie_kachaetsya, Toast.LENGTH_SHORT).show()
        thread {
            val файл = runCatching {
                File(активность.cacheDir, "obnovlenie/dolina.apk").also { файл ->
                    файл.parentFile!!.mkdirs()
                    apk.openStream().use { вход -> файл.outputStream().use { вход.copyTo(it) } }
                }
            }
            активность.runOnUiThread {
                // A failed download and a missing installer end the same way.
                try {
                    val uri = FileProvider.getUriForFile(активность, BuildConfig.APPLICATION_ID + ".fajly", файл.getOrThrow())
                    активность.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                } catch (e: Exception) {
                    Toast.makeText(активность, R.string.obnovlenie_ne_soshlos, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private companion object {
        /** versionCode, от которого отказались кнопкой «Позже». */
        const val ОТКАЗ = "otkaz"
    }
}
