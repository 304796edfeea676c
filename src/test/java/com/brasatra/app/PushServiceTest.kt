/*
 * Robolectric tests for PushService and the reply receiver, run against a local test server that
 * serves a tiny PNG and records replies. Each test feeds data-only messages straight into
 * onMessageReceived. It then inspects the active notifications, found by the hash code of the key
 * the service uses as id: kind plus url for plain pushes, conv for conversations. The tests cover
 * plain and chat layouts, message history and shortcuts, inline replies in every status, clearing,
 * suppression of blank or on-screen pushes, and token storage.
 */
package com.brasatra.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.СерверСайта

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val приложение = RuntimeEnvironment.getApplication()
    private val уведомления = приложение.getSystemService(NotificationManager::class.java)
    /**
     * Built per test instance with a single image route; убрать stops it after each test.
     */
    private val сервер = СерверСайта(mapOf("/lico.png" to картинка()))
    private val служба = Robolectric.setupService(PushService::class.java)

    @After
    fun убрать() {
        // наЭкране is a static flag, so it is reset here; otherwise it would suppress pushes in
        // later tests.
        MainActivity.наЭкране = false
        сервер.остановить()
    }

    private fun пуш(vararg данные: Pair<String, String>) =
        служба.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*данные)).build())

    private fun показанное(ключ: String): StatusBarNotification? =
        уведомления.activeNotifications.firstOrNull { it.id == ключ.hashCode() }

    private fun текст(ключ: String) =
        показанное(ключ)?.notification?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun картинка(): ByteArray = ByteArrayOutputStream().also {
        // A 4×4 RGB PNG encoded in memory with javax.imageio, so no file is needed.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun обычныйИЧатовыйПуш() {
        val адрес = "https://test.appsite.example/builds/7"
        пуш("title" to "Сборка", "body" to "готова", "url" to адрес, "kind" to "build")
        // Plain pushes are posted without a tag and use the big-text style.
        val обычное = показанное("build$адрес")!!
        assertNull(обычное.tag)
        assertEquals(
            Notification.BigTextStyle::class.java.name,
            обычное.notification.extras.getString(Notification.EXTRA_TEMPLATE)
        )
        val вход = shadowOf(обычное.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, вход.component!!.className)
        assertEquals(адрес, вход.dataString)

        пуш("title" to "Лена", "body" to "привет", "url" to "https://test.appsite.example/dm/1", "kind" to "dm")
        // Chat kinds carry ТЕГ_ЧАТ, so they can be removed as a group.
        assertEquals(PushService.ТЕГ_ЧАТ, показанное("dmhttps://test.appsite.example/dm/1")!!.tag)
    }

    @Test
    fun разговорСИсториейЯрлыкомИЛицом() {
        // Seven messages go to one conversation. History keeps the last six, so replies 2 through
        // 7 remain.
        for (i in 1..7) пуш(
            "title" to "Лена", "body" to "реплика $i", "kind" to "dm", "conv" to "беседа",
            "person" to "Лена", "person_icon" to сервер.адрес + "lico.png"
        )
        val уведомление = показанное("беседа")!!.notification
        val стиль = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(уведомление)!!
        assertEquals((2..7).map { "реплика $it" }, стиль.messages.map { it.text.toString() })
        // The avatar downloaded through Litsa becomes a bitmap icon on the sender.
        assertEquals(IconCompat.TYPE_BITMAP, стиль.messages.last().person!!.icon!!.type)
        assertEquals("беседа", уведомление.shortcutId)
        val ярлык = приложение.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single()
        assertEquals("беседа", ярлык.id)
        assertTrue(ярлык.isLongLived)
    }

    private fun ответить(ключ: String, ответ: String) {
        val действие = показанное(ключ)!!.notification.actions.single()
        val заполнение = Intent()
        val результаты = Bundle().apply { putCharSequence("текст_ответа", ответ) }
        RemoteInput.addResultsToIntent(действие.remoteInputs, заполнение, результаты)
        // Sending the action's PendingIntent with the filled intent delivers the RemoteInput
        // result to OtvetIzShtorki.
        действие.actionIntent.send(приложение, 0, заполнение)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The upload runs on a background thread, so this polls for up to 5 seconds, idling the main
     * looper every 20 ms, until the expected status text appears.
     */
    private fun дождаться(ключ: String, строка: Int) {
        val ждём = приложение.getString(строка)
        val конец = System.currentTimeMillis() + 5000
        while (текст(ключ) != ждём && System.currentTimeMillis() < конец) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(ждём, текст(ключ))
    }

    @Test
    fun ответИзШторки() {
        Сайт.задать(приложение, сервер.адрес)
        // ответ-2 carries a different pass and is expected to end as failed.
        сервер.выдать("пропуск-1")
        val пропуски = mapOf("ответ-1" to "пропуск-1", "ответ-2" to "чужой", "ответ-3" to "пропуск-1", "ответ-4" to "пропуск-1")
        for ((ключ, пропуск) in пропуски) пуш(
            "title" to "Лена", "body" to "как дела", "kind" to "dm", "conv" to ключ, "person" to "Лена",
            "reply_pass" to пропуск
        )
        ответить("ответ-1", "хорошо")
        дождаться("ответ-1", R.string.reply_sent)
        assertEquals(PushService.ТЕГ_ЧАТ, показанное("ответ-1")!!.tag)
        // Only the accepted reply is recorded by the server.
        assertEquals(listOf("пропуск-1" to "хорошо"), сервер.ответы)

        ответить("ответ-2", "хорошо")
        дождаться("ответ-2", R.string.reply_failed)

        // A blank reply is dropped before any request. The text stays the original body and the
        // server count stays at 1.
        ответить("ответ-3", "  ")
        assertEquals("как дела", текст("ответ-3"))
        assertEquals(1, сервер.ответы.size)

        // With no active network, the receiver shows the offline status and sends nothing.
        shadowOf(приложение.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ответить("ответ-4", "хорошо")
        assertEquals(приложение.getString(R.string.reply_offline), текст("ответ-4"))
        assertEquals(1, сервер.ответы.size)
    }

    @Test
    fun снятиеУведомлений() {
        пуш("title" to "Лена", "body" to "привет", "kind" to "dm", "conv" to "снять", "person" to "Лена")
        // A clear push for the same conv removes that notification.
        пуш("kind" to "clear", "conv" to "снять")
        assertNull(показанное("снять"))

        пуш("title" to "Лена", "body" to "привет", "kind" to "dm", "conv" to "остаться", "person" to "Лена")
        пуш("title" to "Сборка", "body" to "готова", "kind" to "build")
        // Only tagged chat notifications are removed. The untagged build notification remains,
        // leaving a single null tag.
        PushService.убратьЧатовые(приложение)
        assertEquals(listOf<String?>(null), уведомления.activeNotifications.map { it.tag })
    }

    @Test
    fun пустойПушИПушНаЭкране() {
        // A push with a blank title and an empty body shows nothing, and so does any push while
        // наЭкране is true.
        пуш("title" to " ", "body" to "", "kind" to "build")
        MainActivity.наЭкране = true
        пуш("title" to "Сборка", "body" to "готова", "kind" to "build")
        assertEquals(0, уведомления.activeNotifications.size)
    }

    @Test
    fun новыйКлючПуша() {
        // A new token is passed to Ключ for storage.
        служба.onNewToken("ключ-1")
        assertEquals("ключ-1", Ключ.взять(приложение))
    }
}
