/*
 * Robolectric tests for the activity, the bridge and the voice service working together. They
 * check which address loads at start and on a new intent, and that chat notifications are cleared
 * on resume. They check that a bridge login reaches the page as a JavaScript event and starts
 * VoiceService, and that its notification buttons drive the engine. They also check that focus
 * changes and the 30-entry log appear in the diagnostics snapshot. закончить resets the engine and
 * its listener so state does not leak between tests through the singleton.
 */
package com.brasatra.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.brasatra.app.golos.GolosDvizhok
import com.brasatra.app.golos.GolosDvizhokTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val приложение = RuntimeEnvironment.getApplication()

    @After
    fun закончить() {
        GolosDvizhok.выйти()
        // Idling runs the work выйти posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
        GolosDvizhok.слушатель = null
    }

    @Test
    fun открываетСайтИАдресПуша() {
        val nm = приложение.getSystemService(NotificationManager::class.java)
        // A tagged chat notification posted before start must be gone once onResume calls
        // убратьЧатовые.
        nm.notify(PushService.ТЕГ_ЧАТ, 5, android.app.Notification())
        val запуск = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The launch intent has no https data, so the build-time site address is loaded.
        assertEquals(BuildConfig.SITE_URL, страница(запуск.get()).lastLoadedUrl)
        assertTrue(MainActivity.наЭкране)
        assertEquals(0, nm.activeNotifications.size)
        // onNewIntent on the running activity reloads the page with the new https address.
        запуск.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://test.appsite.example/chat/7")))
        assertEquals("https://test.appsite.example/chat/7", страница(запуск.get()).lastLoadedUrl)
        запуск.pause()
        assertFalse(MainActivity.наЭкране)
        запуск.stop().destroy()

        val сПуша = Intent(Intent.ACTION_VIEW, Uri.parse("https://test.appsite.example/guilds"))
        // A fresh activity started with https data loads that address instead of the site address.
        val второй = Robolectric.buildActivity(MainActivity::class.java, сПуша).setup()
        assertEquals("https://test.appsite.example/guilds", страница(второй.get()).lastLoadedUrl)
        второй.pause().stop().destroy()
    }

    @Test
    fun страницаВходитВГолосИСлужба() {
        // With RECORD_AUDIO granted first, войти skips the permission request.
        shadowOf(приложение).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val запуск = Robolectric.buildActivity(MainActivity::class.java).setup()
        val страница = страница(запуск.get())
        val мост = страница.getJavascriptInterface(Most.ИМЯ) as Most
        мост.войти(JSONObject().put("url", GolosDvizhokTest.URL).put("token", GolosDvizhokTest.токен("я", "мост")).toString())
        // войти only posts to the main looper. Idling runs it, so the engine emits its first event
        // to the page.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(страница.lastEvaluatedJavascript.startsWith("window.dispatchEvent(new CustomEvent('голос', {detail: {\"вид\""))
        assertTrue(JSONObject(мост.снимок()).getBoolean("идёт"))

        // Robolectric records service starts without running them, so the test takes the recorded
        // intent and creates the service by hand.
        val старт = shadowOf(приложение).nextStartedService
        assertEquals(VoiceService::class.java.name, старт.component!!.className)
        val служба = Robolectric.buildService(VoiceService::class.java, старт).create().get()
        assertTrue(VoiceService.состояние())
        val уведомление = shadowOf(служба).lastForegroundNotification
        assertEquals(приложение.getString(R.string.in_voice), уведомление.extras.getString("android.title"))
        // Taps a notification button by index (0 microphone, 1 hearing, 2 leave) on the service's
        // fixed notification, which has id 7 and no tag.
        fun нажать(номер: Int) {
            val действие = shadowOf(приложение.getSystemService(NotificationManager::class.java))
                .getNotification(null, 7).actions[номер]
            служба.onStartCommand(shadowOf(действие.actionIntent).savedIntent, 0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        нажать(0)
        assertFalse(GolosDvizhok.микрофонВключён())
        assertEquals(приложение.getString(R.string.unmute), shadowOf(приложение.getSystemService(NotificationManager::class.java)).getNotification(null, 7).actions[0].title)
        нажать(1)
        assertTrue(GolosDvizhok.слухВыключен)
        нажать(2)
        assertFalse(GolosDvizhok.идёт)
        // After leaving, the engine reports it is not running, so the activity's наИзменение
        // callback stops the service.
        assertEquals(VoiceService::class.java.name, shadowOf(приложение).nextStoppedService.component!!.className)
        запуск.pause().stop().destroy()
    }

    @Test
    fun фокусВДиагностике() {
        val запуск = Robolectric.buildActivity(MainActivity::class.java).setup()
        val мост = страница(запуск.get()).getJavascriptInterface(Most.ИМЯ) as Most
        val служба = Robolectric.buildService(VoiceService::class.java).create()
        // Forty events overflow the 30-entry log. The focus event logged next must be the last of
        // the 30 that are kept.
        repeat(40) { Приборы.отметить("событие $it") }
        val менеджер = shadowOf(приложение.getSystemService(AudioManager::class.java))
        // Calling the recorded listener directly simulates the system taking focus for a while.
        менеджер.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        val снимок = JSONObject(мост.приборы())
        assertEquals("отнят на время", снимок.getString("фокус"))
        assertTrue(снимок.getBoolean("служба"))
        val журнал = снимок.getJSONArray("события")
        assertEquals(30, журнал.length())
        assertTrue(журнал.getString(29).endsWith("фокус: отнят на время"))
        служба.destroy()
        assertFalse(VoiceService.состояние())
        запуск.pause().stop().destroy()
    }

    companion object {
        /** WebView активности: единственный вид её содержимого. */
        fun страница(активность: MainActivity) =
            shadowOf(активность.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
    }
}
