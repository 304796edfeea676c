/*
 * Exercises the GolosDvizhok voice engine against the in-memory LiveKit Room under Robolectric.
 * Each test grants the recording permission, initialises the engine and parses every string it
 * reports into события, which assertions read back in order or through виды. Time moves only when
 * ждать idles the main looper, which also runs the rooms' coroutines on Dispatchers.Main, so
 * joins, capture frames, push-to-talk tails and reconnect pauses advance in virtual milliseconds.
 * GolosDvizhok is one object shared by all tests, so @After must leave, drain the looper and reset
 * its listener and guidance flag.
 */
package com.brasatra.app.golos

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.Сервер
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class GolosDvizhokTest {
    /**
     * A new list per test, since JUnit creates a fresh instance for every test method; entries
     * keep arrival order, which виды and the last()-based checks rely on.
     */
    private val события = ArrayList<JSONObject>()
    private val приложение = RuntimeEnvironment.getApplication()

    @Before
    fun начать() {
        // Granted on every run; ошибкиВхода revokes it to reach the permission error.
        shadowOf(приложение).grantPermissions(Manifest.permission.RECORD_AUDIO)
        GolosDvizhok.готов(приложение)
        // Each reported string must be a single JSON object, or the JSONObject constructor throws
        // inside the listener.
        GolosDvizhok.слушатель = { события += JSONObject(it) }
    }

    @After
    fun закончить() {
        // Leaving and then idling lets queued main-thread work, such as the room's Disconnected
        // event, finish before the listener and the guidance flag that микрофонИРуководство sets
        // are reset for the next test.
        GolosDvizhok.выйти()
        ждать()
        GolosDvizhok.слушатель = null
        GolosDvizhok.заглушёнРуководством = false
    }

    /**
     * Advances virtual time by мс and runs every main-looper task due by then;
     * SystemClock.elapsedRealtime moves with it, which the reconnect deadline compares against.
     * With 0 only already-due tasks run, enough for a connect parked at yield to resume.
     */
    private fun ждать(мс: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(мс))

    /**
     * A missing состояние gives the empty string from optString, so {вид: вход} yields "вход" and
     * {вид: состояние, состояние: CONNECTED} yields "состояние:CONNECTED".
     */
    private fun виды() = события.map { it.getString("вид") + (it.optString("состояние").let { с -> if (с.isEmpty()) "" else ":$с" }) }

    private fun войти(комната: String, вПлюс: JSONObject.() -> Unit = {}) {
        // вПлюс runs after url and token are set, so a test can add keys such as микрофон or
        // override either of them.
        GolosDvizhok.войти(JSONObject().put("url", URL).put("token", токен("я", комната)).apply(вПлюс))
        ждать()
    }

    /** Комната движка: снаружи её не видно. */
    private fun комната(): Room =
        GolosDvizhok::class.java.getDeclaredField("комната").apply { isAccessible = true }.get(GolosDvizhok) as Room

    /**
     * Joins a second participant "он" to the same url and room name, so Сервер introduces it to
     * the engine's room; its first setMicrophoneEnabled(true) publishes an unmuted microphone,
     * making it an active speaker. The room is returned for the test to disconnect.
     */
    private fun второй(комната: String, мета: String = ""): Room {
        val он = LiveKit.create(приложение)
        CoroutineScope(Dispatchers.Main).launch {
            он.connect(URL, токен("он", комната, мета))
            он.localParticipant.setMicrophoneEnabled(true)
        }
        ждать()
        return он
    }

    private fun снимок() = GolosDvizhok.снимок()
    /**
     * Entry 0 of люди is the local participant, as входИВыход checks with id "я".
     */
    private fun мойМикрофон() = снимок().getJSONArray("люди").getJSONObject(0).getBoolean("микрофон")

    @Test
    fun входИВыход() {
        войти("вход")
        assertEquals(listOf("состояние:CONNECTING", "состояние:CONNECTED"), виды().take(2))
        val снимок = события.first { it.getString("вид") == "вошли" }.getJSONObject("снимок")
        assertEquals("CONNECTED", снимок.getString("состояние"))
        assertEquals("я", снимок.getJSONArray("люди").getJSONObject(0).getString("id"))
        // With no микрофон key in the join request the microphone is expected to be on.
        assertTrue(GolosDvizhok.микрофонВключён())
        GolosDvizhok.выйти()
        assertEquals("мы", события.last().getString("причина"))
        assertFalse(GolosDvizhok.идёт)
        // Ушли, пока первая комната подключалась, и сразу вошли во вторую: неудача первой её не трогает.
        GolosDvizhok.войти(JSONObject().put("url", URL).put("token", токен("я", "первая")))
        GolosDvizhok.выйти()
        войти("вторая")
        assertTrue(GolosDvizhok.идёт)
        // Reflection reads the engine's current room, so this checks the room from the second
        // join.
        assertEquals(Room.State.CONNECTED, комната().state)
    }

    @Test
    fun ошибкиВхода() {
        // With no dots the token splits into one part, so Room.connect fails its three-part check;
        // the engine is expected to report that with код "вход".
        GolosDvizhok.войти(JSONObject().put("url", URL).put("token", "не-токен"))
        ждать()
        assertEquals("вход", события.last().getString("код"))
        assertFalse(GolosDvizhok.идёт)
        shadowOf(приложение).denyPermissions(Manifest.permission.RECORD_AUDIO)
        войти("без-разрешения")
        assertEquals("микрофон-разрешение", события.last().getString("код"))
    }

    @Test
    fun другойУчастникГромкостьИСлух() {
        // Joining with the microphone off leaves "он" the only speaker once he publishes, so
        // говорят starts with him.
        войти("двое") { put("микрофон", false) }
        val он = второй("двое", JSONObject().put("аватар", "faces/him.png").toString())
        assertTrue(виды().containsAll(listOf("вход", "говорят")))
        assertEquals("он", снимок().getJSONArray("говорят").getString(0))
        GolosDvizhok.микрофон(true)
        ждать()
        assertEquals(listOf("он", "я"), GolosDvizhok.говорящие().map { it.id })
        assertEquals("https://test.app-host.example/faces/him.png", GolosDvizhok.говорящие()[0].аватар)
        // The remote track stores setVolume's argument unchanged, so 0.0 here shows the engine
        // itself brought -5 up to the bottom of the range.
        GolosDvizhok.громкость(-5)
        val трек = комната().remoteParticipants.values.single().audioTrackPublications.single().second
        assertEquals(0.0, (трек as RemoteAudioTrack).громкость, 1e-9)
        // Listening off is expected to reach Room.setSpeakerMute, seen through звукЗаглушён.
        GolosDvizhok.переключитьСлух()
        assertTrue(комната().звукЗаглушён && GolosDvizhok.слухВыключен)
        // Leaving removes him from the server list, so the engine's room gets
        // ParticipantDisconnected and люди drops back to the local participant alone.
        он.disconnect()
        ждать()
        assertTrue(виды().contains("выход"))
        assertEquals(1, снимок().getJSONArray("люди").length())
    }

    @Test
    fun микрофонИРуководство() {
        войти("микрофон")
        GolosDvizhok.микрофон(false)
        ждать()
        assertFalse(мойМикрофон())
        GolosDvizhok.переключитьМикрофон()
        assertTrue(GolosDvizhok.микрофонВключён())
        ждать()
        assertTrue(мойМикрофон())
        // With the guidance flag set, neither the toggle nor push-to-talk may turn the microphone
        // on; it must still be off a second after рацияВниз.
        GolosDvizhok.заглушёнРуководством = true
        GolosDvizhok.переключитьМикрофон()
        ждать()
        assertFalse(мойМикрофон())
        GolosDvizhok.переключитьМикрофон()
        GolosDvizhok.рацияВниз()
        ждать(1_000)
        assertFalse(мойМикрофон())
    }

    @Test
    fun рацияИЭфир() {
        войти("рация") { put("микрофон", false) }
        GolosDvizhok.рацияВниз()
        ждать()
        assertTrue(мойМикрофон())
        // Release keeps the microphone open for a 220 ms tail: still on at 219 ms, off at 220 ms.
        GolosDvizhok.рацияВверх()
        ждать(219)
        assertTrue(мойМикрофон())
        ждать(1)
        assertFalse(мойМикрофон())
        GolosDvizhok.рацияВниз()
        // A held push-to-talk is cut after 180 000 ms: on at 179 999 ms, off one millisecond
        // later.
        ждать(179_999)
        assertTrue(мойМикрофон())
        ждать(1)
        assertFalse(мойМикрофон())
        GolosDvizhok.переключитьЭфир()
        ждать()
        assertTrue(события.last { it.getString("вид") == "эфир" }.getBoolean("открыт"))
    }

    @Test
    fun шумодав() {
        var кадр = 0
        // The AudioRecord source is static in Robolectric, hence clearSource in finally so later
        // tests don't read this signal.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(данные: ShortArray, откуда: Int, сколько: Int, ждать: Boolean): Int {
                // Полсекунды тихого шума, затем громкий тон.
                val громко = кадр++ >= 50
                // Quiet samples cycle through -3..3 as i % 7 - 3; loud ones are 8000·sin(0.13·i),
                // restarting with every read since i starts at 0 each call. The capture loop reads
                // once per 10 ms, so reads 0..49 are the quiet ones.
                for (i in 0 until сколько) данные[откуда + i] = if (громко) (8000 * Math.sin(i * 0.13)).toInt().toShort() else (i % 7 - 3).toShort()
                return сколько
            }
        })
        try {
            войти("шум")
            ждать(1_000)
            val отчёт = снимок().getJSONObject("отчёт")
            // One second of 10 ms capture steps gives about 100 frames; 90 leaves slack, and речь
            // above 0.5 expects the tone half to count as speech.
            assertTrue(отчёт.getLong("rnnoiseКадров") >= 90)
            assertTrue(отчёт.getDouble("речь") > 0.5)
            // Switching to обычный is expected to turn on the track's own noiseSuppression and
            // stop RNNoise, so 500 ms later the frame count moves by at most 2.
            GolosDvizhok.шум("обычный")
            val трек = комната().localParticipant.getTrackPublication(Track.Source.MICROPHONE)!!.track as LocalAudioTrack
            assertTrue(трек.options.noiseSuppression)
            ждать(500)
            assertEquals(отчёт.getDouble("rnnoiseКадров"), снимок().getJSONObject("отчёт").getDouble("rnnoiseКадров"), 2.0)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun rnnoiseПропускаетНеподходящиеКадры() {
        val обработчик = RnnoiseObrabotchik().apply { включён = true }
        // 960 floats of 4 bytes each in native order, enough for the largest call below.
        val буфер = ByteBuffer.allocateDirect(960 * 4).order(ByteOrder.nativeOrder())
        // 480 frames at 44.1 kHz, then 441 frames at 48 kHz, are both expected to be skipped; 960
        // frames at 48 kHz count as one processed call, so the counters go per processAudio call.
        обработчик.initializeAudioProcessing(44_100, 1)
        обработчик.processAudio(1, 480, буфер)
        обработчик.resetAudioProcessing(48_000)
        обработчик.processAudio(1, 441, буфер)
        assertEquals(2, обработчик.пропущено.get())
        обработчик.processAudio(1, 960, буфер)
        assertEquals(1, обработчик.обработано.get())
        обработчик.освободить()
    }

    @Test
    fun выводЗвука() {
        // Telephony makes AudioSwitch offer Earpiece, which it lists only on devices with that
        // feature.
        shadowOf(приложение.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        войти("вывод")
        val устройства = снимок().getJSONObject("устройства")
        assertEquals("Speakerphone", устройства.getString("выбран"))
        GolosDvizhok.вывод("Earpiece")
        assertEquals("Earpiece", события.last().getJSONObject("устройства").getString("выбран"))
    }

    @Test
    fun переподключение() {
        войти("обрыв")
        // Pauses of 300, 600 and 900 ms put the attempts at 300, 900 and 1800 ms; only the last is
        // past the 1000 ms deadline, hence 1799 and then 1.
        Сервер.оборвать("я", 1_000)
        ждать()
        assertEquals("состояние:RECONNECTING", виды().last())
        // Попытки через 300 и 600 мс: связь ещё оборвана; через 900 мс третья застаёт её.
        ждать(1_799)
        assertFalse(виды().contains("состояние:RECONNECTED"))
        ждать(1)
        assertTrue(виды().contains("состояние:RECONNECTED"))
        // null sets the deadline to Long.MAX_VALUE, so no attempt succeeds; the engine's reconnect
        // rule is expected to still be trying at 60 s and to have given up by 64 s.
        Сервер.оборвать("я", null)
        ждать(60_000)
        assertTrue(GolosDvizhok.идёт)
        ждать(4_000)
        assertEquals("RECONNECT_FAILED", события.last().getString("причина"))
        assertFalse(GolosDvizhok.идёт)
    }

    companion object {
        /**
         * The ws scheme passes Room.connect's check; no network is used, the rooms meet in Сервер.
         */
        const val URL = "ws://livekit.test"

        /**
         * Builds a JWT-shaped string: "{}", the payload with sub, name, metadata and video.room,
         * and the word подпись, each base64url without padding and joined by dots. Room.connect
         * decodes only the payload, so the signature is never checked.
         */
        fun токен(кто: String, комната: String, мета: String = ""): String {
            val тело = JSONObject().put("sub", кто).put("name", кто).put("metadata", мета)
                .put("video", JSONObject().put("room", комната))
            return listOf("{}", тело.toString(), "подпись").joinToString(".") {
                Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())
            }
        }
    }
}
