/*
 * Exposes voice-engine commands, diagnostics and the push token to page JavaScript. Commands are
 * posted to the main looper and return at once. Queries that need an answer block the caller on a
 * FutureTask until the main thread has run them. приборы and пушКлюч read directly on the calling
 * thread, and заглушёнРуководством sets the engine field without switching threads.
 */
package com.brasatra.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.brasatra.app.golos.GolosDvizhok
import java.util.concurrent.FutureTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Мост страницы (window.Most): голосовой движок, диагностика и пуш-ключ.
 * Страница зовёт его из фонового потока; движок работает на главном.
 */
class Most(private val активность: Activity) {
    private val главный = Handler(Looper.getMainLooper())

    private fun наГлавном(дело: () -> Unit) {
        главный.post(дело)
    }

    /** Ответ движка с главного потока; с него самого — сразу. */
    private fun <T> сГлавного(дело: () -> T): T {
        // Running directly avoids posting to the main looper and then waiting on it from that same
        // thread, which would never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) return дело()
        // The page's thread blocks in get() until the main looper reaches the task. An exception
        // inside дело comes back out of get() wrapped in ExecutionException.
        val задача = FutureTask(дело)
        главный.post(задача)
        return задача.get()
    }

    private fun лицо(л: GolosDvizhok.Лицо): JSONObject =
        JSONObject().put("id", л.id).put("имя", л.имя).put("аватар", л.аватар ?: JSONObject.NULL)

    @JavascriptInterface
    fun войти(опции: String) = наГлавном {
        // The permission request is only started here. GolosDvizhok.войти runs right after it
        // without waiting for the user's answer. Malformed JSON in опции throws on the main
        // thread.
        if (активность.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            активность.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
        }
        GolosDvizhok.войти(JSONObject(опции))
    }

    @JavascriptInterface fun выйти() = наГлавном { GolosDvizhok.выйти() }
    @JavascriptInterface fun микрофон(вкл: Boolean) = наГлавном { GolosDvizhok.микрофон(вкл) }
    @JavascriptInterface fun оглох(вкл: Boolean) = наГлавном { GolosDvizhok.оглох(вкл) }
    @JavascriptInterface fun громкость(процент: Int) = наГлавном { GolosDvizhok.громкость(процент) }
    @JavascriptInterface fun шум(режим: String) = наГлавном { GolosDvizhok.шум(режим) }
    @JavascriptInterface fun вывод(id: String) = наГлавном { GolosDvizhok.вывод(id) }
    @JavascriptInterface fun переключитьМикрофон() = наГлавном { GolosDvizhok.переключитьМикрофон() }
    @JavascriptInterface fun переключитьЭфир() = наГлавном { GolosDvizhok.переключитьЭфир() }
    @JavascriptInterface fun рацияВниз() = наГлавном { GolosDvizhok.рацияВниз() }
    @JavascriptInterface fun рацияВверх() = наГлавном { GolosDvizhok.рацияВверх() }
    @JavascriptInterface fun переключитьСлух() = наГлавном { GolosDvizhok.переключитьСлух() }

    @JavascriptInterface
    fun заглушёнРуководством(вкл: Boolean) {
        GolosDvizhok.заглушёнРуководством = вкл
    }

    @JavascriptInterface fun снимок(): String = сГлавного { GolosDvizhok.снимок().toString() }

    @JavascriptInterface
    fun говорящие(): String = сГлавного { JSONArray(GolosDvizhok.говорящие().map { лицо(it) }).toString() }

    @JavascriptInterface
    fun своёЛицо(): String = сГлавного { GolosDvizhok.своёЛицо()?.let { лицо(it) }.toString() }

    @JavascriptInterface fun приборы(): String = Приборы.снимок(активность)

    /**
     * A missing token comes back as an empty string rather than null.
     */
    @JavascriptInterface fun пушКлюч(): String = Ключ.взять(активность).orEmpty()

    companion object {
        const val ИМЯ = "Most"
    }
}
