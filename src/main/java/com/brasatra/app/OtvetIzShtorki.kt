/*
 * Receives the inline reply from a chat notification, checks that there is text and a network, and
 * then sends the reply to the site on a background thread. пропуск, номер and заголовок come as
 * extras on the action's intent. The same notification id is re-posted at each stage, so the shade
 * shows progress in place. goAsync keeps the broadcast open until the worker thread calls finish.
 */
package com.brasatra.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Инлайн-ответ из шторки: текст с пропуском уходит на сайт (api/push/reply),
 * а уведомление показывает «нет сети» / «отправка» / «отправлен» / «не удалось».
 */
class OtvetIzShtorki : BroadcastReceiver() {

    override fun onReceive(контекст: Context, интент: Intent) {
        val текст = RemoteInput.getResultsFromIntent(интент)
            ?.getCharSequence("текст_ответа")?.toString().orEmpty()
        // Empty or whitespace-only replies are dropped: no request is sent and the original
        // notification is left unchanged.
        if (текст.isBlank()) return
        val пропуск = интент.getStringExtra("пропуск").orEmpty()
        // A missing номер falls back to 0.
        val номер = интент.getIntExtra("номер", 0)
        val заголовок = интент.getStringExtra("заголовок").orEmpty()
        if (!вСети(контекст)) {
            показать(контекст, номер, заголовок, R.string.reply_offline)
            return
        }
        показать(контекст, номер, заголовок, R.string.reply_sending)
        // The request must not run on the main thread; goAsync keeps the broadcast alive until
        // finish.
        val ожидание = goAsync()
        thread {
            try {
                val ушёл = отправить(Сайт.адрес(контекст), пропуск, текст)
                показать(контекст, номер, заголовок, if (ушёл) R.string.reply_sent else R.string.reply_failed)
            } finally {
                ожидание.finish()
            }
        }
    }

    private fun вСети(контекст: Context): Boolean {
        val связь = контекст.getSystemService(ConnectivityManager::class.java)
        val сеть = связь.activeNetwork ?: return false
        // Any active network whose capabilities can be read counts as online. No check is made
        // that it reaches the internet.
        return связь.getNetworkCapabilities(сеть) != null
    }

    /** Любой ответ 2xx — отправлено; ошибка связи — не отправлено. */
    private fun отправить(сайт: String, пропуск: String, текст: String): Boolean = runCatching {
        // The path is appended directly, so the stored site address must end with a slash for the
        // URL to join correctly.
        val связь = URL(сайт + "api/push/reply").openConnection() as HttpURLConnection
        try {
            связь.requestMethod = "POST"
            связь.connectTimeout = 10000
            связь.readTimeout = 10000
            связь.doOutput = true
            связь.setRequestProperty("Content-Type", "application/json")
            val тело = JSONObject().put("reply_pass", пропуск).put("text", текст).toString()
            связь.outputStream.use { it.write(тело.toByteArray()) }
            // Reading responseCode sends the request. For example, 204 counts as sent and 403 as
            // failed. Any exception, including a timeout after 10 seconds, becomes false through
            // getOrDefault.
            связь.responseCode in 200..299
        } finally {
            связь.disconnect()
        }
    }.getOrDefault(false)

    /** Перевыставляет уведомление номер с тем же тегом, что у показанного сейчас. */
    private fun показать(контекст: Context, номер: Int, заголовок: String, строка: Int) {
        // Reusing the current tag matters for chat notifications, which are posted under a tag.
        // Without it, the same id with a null tag would add a second notification instead of
        // replacing the first.
        val тег = контекст.getSystemService(NotificationManager::class.java)
            .activeNotifications.firstOrNull { it.id == номер }?.tag
        val уведомление = NotificationCompat.Builder(контекст, PushService.КАНАЛ)
            .setSmallIcon(R.drawable.ic_push_chat)
            .setContentTitle(заголовок)
            .setContentText(контекст.getString(строка))
            .build()
        // If nothing with that id is showing, the tag is null and a new untagged notification
        // appears.
        NotificationManagerCompat.from(контекст).notify(тег, номер, уведомление)
    }
}
