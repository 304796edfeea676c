/*
 * Turns Firebase data pushes into notifications. onMessageReceived reads the payload map and
 * builds a tap intent to MainActivity and an optional inline reply action. For pushes with a
 * conversation key it passes the builder to applyConversationStyle before posting. Conversation
 * pushes share per-key notification ids and an in-memory reply history in RECENT_MESSAGES, which
 * the companion functions cancel and clear from outside the service. A push of kind clear only
 * removes a conversation and posts nothing.
 */
package com.brasatra.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Приём пушей из Firebase. Payload: title / body / url / kind / conv / reply_pass,
 * для разговоров ещё person / person_icon / place / place_icon / group.
 *  • упоминание или ЛС: чатовая иконка, уведомление с тегом ТЕГ_ЧАТ.
 *  • пуш с ключом разговора (conv): MessagingStyle + long-lived shortcut на собеседника/канал.
 *  • прочие пуши: обычный BigText.
 * url из payload'а уходит в MainActivity как data интента.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Ключ.сохранить(this, token)
    }

    override fun onMessageReceived(сообщение: RemoteMessage) {
        val д = сообщение.data
        // Handled before the empty and on-screen checks, so a clear push removes a conversation
        // even while the app is visible or has no title or body.
        if (д["kind"] == CLEAR_KIND) { // служебный пуш: снять уведомление разговора
            убратьРазговор(this, д["conv"].orEmpty())
            return
        }
        val заголовок = д["title"].orEmpty()
        val текст = д["body"].orEmpty()
        if (заголовок.isBlank() && текст.isBlank()) return
        if (MainActivity.наЭкране) return // приложение на экране — пуш не показываем
        val адрес = д["url"].orEmpty()
        val вид = д["kind"].orEmpty()
        val ключ = д["conv"].orEmpty() // ключ разговора
        ensureChannel()
        val входИнтент = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // CLEAR_TOP with SINGLE_TOP lets an already running MainActivity receive this intent
            // instead of a new copy being stacked on top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (адрес.isNotBlank()) data = Uri.parse(адрес)
        }
        // The request code comes from the URL, so pushes with the same URL share one
        // PendingIntent, and FLAG_UPDATE_CURRENT overwrites it with the latest intent.
        val номер = адрес.hashCode()
        val pending = PendingIntent.getActivity(
            this, номер, входИнтент,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // With a conversation key the id is the key's hash, which убратьРазговор recomputes to
        // cancel it. Otherwise kind and URL are joined: kind dm with url /c/5 gives the hash of
        // "dm/c/5", so repeats of that pair replace each other.
        val номерУведомления = ключ.ifBlank { "$вид$адрес" }.hashCode() // уведомления одного разговора не плодятся, а апдейтят друг друга
        val пропуск = д["reply_pass"].orEmpty() // без пропуска инлайн-ответа нет, остаётся только «открыть»
        val ответ = if (пропуск.isBlank()) null else {
            val ввод = RemoteInput.Builder("текст_ответа")
                .setLabel(getString(R.string.reply_hint)).build()
            val интент = Intent(this, OtvetIzShtorki::class.java).apply {
                putExtra("пропуск", пропуск)
                putExtra("номер", номерУведомления)
                putExtra("заголовок", заголовок)
            }
            // Keyed by the notification id, so each notification keeps its own reply extras.
            // FLAG_MUTABLE lets the system add the typed RemoteInput text to the broadcast.
            val pRep = PendingIntent.getBroadcast(
                this, номерУведомления, интент,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            NotificationCompat.Action.Builder(
                R.drawable.ic_push_chat, getString(R.string.reply_action), pRep
            ).addRemoteInput(ввод)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setAllowGeneratedReplies(true)
                .build()
        }
        // Only these two kinds get the chat icon and the ТЕГ_ЧАТ tag, which убратьЧатовые uses to
        // find them again.
        val чат = вид == "guild_mention" || вид == "dm"
        val builder = NotificationCompat.Builder(this, КАНАЛ)
            .setSmallIcon(if (чат) R.drawable.ic_push_chat else R.drawable.ic_push)
            .setContentTitle(заголовок)
            .setContentText(текст)
            .setStyle(NotificationCompat.BigTextStyle().bigText(текст))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
        if (ответ != null) builder.addAction(ответ)
        // Runs after the base setup, so MessagingStyle replaces the BigText style set above.
        if (ключ.isNotBlank()) applyConversationStyle(builder, д, текст, адрес, ключ)
        val n = builder.build()
        // The tag is part of the notification's identity, so a chat notification can only be
        // cancelled with ТЕГ_ЧАТ plus the same id.
        if (чат) NotificationManagerCompat.from(this).notify(ТЕГ_ЧАТ, номерУведомления, n)
        else NotificationManagerCompat.from(this).notify(номерУведомления, n)
    }

    /**
     * MessagingStyle + dynamic long-lived shortcut на собеседника/канал. Последние
     * реплики разговора копятся в памяти (не больше HISTORY_DEPTH) и показываются вместе.
     */
    private fun applyConversationStyle(
        строитель: NotificationCompat.Builder,
        д: Map<String, String>,
        текст: String,
        адрес: String,
        ключ: String,
    ) {
        val место = д["place"].orEmpty()
        // With no person name, the place name stands in; the shortcut label below prefers the
        // place.
        val человек = д["person"].orEmpty().ifBlank { место }
        val группа = д["group"] == "1"
        // The key joins the conversation key and the name, so the same name in two conversations
        // yields two distinct people.
        val собеседник = Person.Builder()
            .setName(человек)
            .setKey("$ключ/$человек")
            .setIcon(Litsa.взять(д["person_icon"].orEmpty()))
            .build()
        // The shortcut icon prefers the place picture and falls back to the person's.
        val локусИкона = Litsa.взять(д["place_icon"].orEmpty())
            ?: Litsa.взять(д["person_icon"].orEmpty())
        val шорткат = ShortcutInfoCompat.Builder(this, ключ)
            .setShortLabel(место.ifBlank { человек })
            .setLongLived(true)
            .setPerson(собеседник)
            .setCategories(setOf(ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION))
            .setIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse(адрес.ifBlank { "https://chat-app.example/" }))
                    .setPackage(packageName)
            )
            .apply { локусИкона?.let { setIcon(it) } }
            .build()
        // Errors from publishing the shortcut are swallowed, so the notification is still posted.
        runCatching { ShortcutManagerCompat.pushDynamicShortcut(this, шорткат) }
        val я = Person.Builder().setName(getString(R.string.push_me)).build()
        val стиль = NotificationCompat.MessagingStyle(я)
            .setGroupConversation(группа)
        if (группа && место.isNotBlank()) стиль.setConversationTitle(место)
        // History lives in the companion map, so it lasts only as long as the process.
        val история = RECENT_MESSAGES.getOrPut(ключ) { ArrayDeque() }
        история.addLast(Реплика(человек, текст, System.currentTimeMillis()))
        // With HISTORY_DEPTH 6, a seventh reply drops the oldest, so at most six are shown, oldest
        // first.
        while (история.size > HISTORY_DEPTH) история.removeFirst()
        for (m in история) {
            // Replies by the current sender reuse собеседник with its icon. Other authors get an
            // icon-less Person built with the same key scheme.
            val автор = if (m.кто == человек) собеседник else Person.Builder()
                .setName(m.кто).setKey("$ключ/${m.кто}").build()
            стиль.addMessage(m.текст, m.когда, автор)
        }
        // Shortcut id and locus id both equal the conversation key, which ties the notification to
        // the shortcut pushed above.
        строитель
            .setStyle(стиль)
            .setShortcutId(ключ)
            .setLocusId(LocusIdCompat(ключ))
    }

    private data class Реплика(val кто: String, val текст: String, val когда: Long)

    private fun ensureChannel() {
        /**
         * Channels exist only from Android O; earlier versions post without one.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(КАНАЛ, getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH)
        ch.description = getString(R.string.push_channel_desc)
        /**
         * Runs on every push. Creating a channel whose id already exists does not reset the user's
         * settings for it.
         */
        nm.createNotificationChannel(ch)
    }

    companion object {
        const val КАНАЛ = "events"
        const val ТЕГ_ЧАТ = "чат"
        private const val CLEAR_KIND = "clear"
        private const val HISTORY_DEPTH = 6
        private val RECENT_MESSAGES = HashMap<String, ArrayDeque<Реплика>>()

        /** Снимает уведомление разговора и забывает его историю. */
        fun убратьРазговор(контекст: Context, ключ: String) {
            if (ключ.isBlank()) return
            // Uses the same key hash as onMessageReceived for a keyed push. Cancel errors are
            // ignored, and the history is dropped either way.
            runCatching { NotificationManagerCompat.from(контекст).cancel(ТЕГ_ЧАТ, ключ.hashCode()) }
            RECENT_MESSAGES.remove(ключ)
        }

        /** Снимает все чатовые уведомления и очищает историю разговоров. */
        fun убратьЧатовые(контекст: Context) {
            val nm = контекст.getSystemService(NotificationManager::class.java) ?: return
            runCatching { // ошибки снятия уведомлений игнорируются
                // Only notifications tagged ТЕГ_ЧАТ are cancelled, each by its own id.
                nm.activeNotifications.forEach { if (it.tag == ТЕГ_ЧАТ) nm.cancel(ТЕГ_ЧАТ, it.id) }
            }
            // Clears every conversation's history, including conversations whose notifications
            // were posted without the tag.
            RECENT_MESSAGES.clear()
        }
    }
}
