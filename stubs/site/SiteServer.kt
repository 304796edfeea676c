// Stand-in for the site's server, for tests and runs on this machine. It takes inline replies
// from the push notifications (POST /api/push/reply) and serves the pictures it is handed.
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Сервер сайта на 127.0.0.1, порт выбирает система; картинки: путь -> байты. */
class СерверСайта(private val картинки: Map<String, ByteArray> = emptyMap()) {
    private val выданные = ConcurrentHashMap.newKeySet<String>()

    /** Принятые ответы: пропуск и текст. */
    val ответы = CopyOnWriteArrayList<Pair<String, String>>()

    private val сервер = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Адрес сайта со слешем на конце, как BuildConfig.SITE_URL. */
    val адрес: String get() = "http://127.0.0.1:${сервер.address.port}/"

    init {
        сервер.createContext("/api/push/reply", ::принятьОтвет)
        сервер.createContext("/", ::отдатьКартинку)
        сервер.start()
    }

    /** Запоминает пропуск, как будто сайт отдал его в пуше. */
    fun выдать(пропуск: String) {
        выданные.add(пропуск)
    }

    fun остановить() = сервер.stop(0)

    private fun принятьОтвет(обмен: HttpExchange) {
        if (обмен.requestMethod != "POST") return закончить(обмен, 405)
        val тело = runCatching { JSONObject(обмен.requestBody.readBytes().decodeToString()) }
            .getOrNull() ?: return закончить(обмен, 400)
        val пропуск = тело.optString("reply_pass")
        val текст = тело.optString("text")
        if (текст.isBlank()) return закончить(обмен, 400)
        if (пропуск !in выданные) return закончить(обмен, 403)
        ответы.add(пропуск to текст)
        закончить(обмен, 200)
    }

    private fun отдатьКартинку(обмен: HttpExchange) {
        val байты = картинки[обмен.requestURI.path]
        if (обмен.requestMethod != "GET" || байты == null) return закончить(обмен, 404)
        обмен.sendResponseHeaders(200, байты.size.toLong())
        обмен.responseBody.use { it.write(байты) }
    }

    private fun закончить(обмен: HttpExchange, код: Int) {
        обмен.sendResponseHeaders(код, -1)
        обмен.close()
    }
}
