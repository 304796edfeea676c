/*
 * Runs one LiveKit voice room from a process-wide singleton and reports its life to the app as
 * JSON strings sent to слушатель. готов stores the application context. войти then creates the
 * room, connects it and starts a collector that feeds every room event into обработать. Noise
 * mode, remote volume and speaker mute are kept in fields, so they survive between sessions and
 * are reapplied on join, reconnect and track arrival. Microphone changes run one at a time under a
 * mutex. микрофонОтКруга shows the requested state at once through ожидаемыйМикрофон and clears it
 * later with a request counter. Push-to-talk uses two timer jobs, one to close the broadcast
 * shortly after release and one to cap a long hold.
 */
package com.brasatra.app.golos

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.brasatra.app.Приборы
import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.network.ReconnectContext
import io.livekit.android.room.network.ReconnectPolicy
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track

import java.net.URI

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Голосовая связь через LiveKit: вход в комнату, микрофон, шумодав RNNoise,
 * громкость собеседников и события для слушателя.
 */
object GolosDvizhok {
  /**
   * Set by готов; войти refuses to start without it.
   */
  private var приложение: Context? = null
  /**
   * Null means no session. Asynchronous paths compare their own room to this field by identity, so
   * results and events from a replaced room are ignored.
   */
  private var комната: Room? = null
  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate keeps the
   * room, the fields and the callbacks on the main thread.
   */
  private val область = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Collector of the current room's events; cancelled on leave, on disconnect and when joining
   * fails.
   */
  private var событияЗадача: Job? = null

  private val шумодав = RnnoiseObrabotchik()
  /**
   * Sample rate given to the audio device module when the room is created.
   */
  private const val ЧАСТОТА = 48000
  /**
   * "rnnoise" turns on the processor, "обычный" turns on the WebRTC suppression flag instead, and
   * any other value leaves both off.
   */
  private var режимШума = "rnnoise"
  /**
   * Divided by 100 in применитьГромкость to get the volume factor for remote tracks.
   */
  private var громкостьПроцент = 100
  /**
   * Kept across sessions and passed to setSpeakerMute after each connect.
   */
  private var оглохСейчас = false
  /**
   * Room description from the join options, returned under "комната" in every snapshot.
   */
  private var метаКомнаты: JSONObject? = null

  /** Микрофон заглушён руководством — включать его нельзя. */
  @Volatile var заглушёнРуководством = false

  // ─── слушатели ───
  @Volatile var слушатель: ((String) -> Unit)? = null
  /**
   * Receives true once a room is created and false when it is cleared.
   */
  @Volatile var наИзменение: ((Boolean) -> Unit)? = null
  /**
   * Called after most state changes, including every event of the current room.
   */
  @Volatile var наСостояние: (() -> Unit)? = null

  /** Отложенное закрытие эфира после отпускания рации и потолок её удержания. */
  private var хвостРации: Job? = null
  /**
   * Job that closes the broadcast after 180 s of continuous hold.
   */
  private var пределРации: Job? = null

  /**
   * Состояние микрофона, которое мы запросили последним.
   * Пока запрос не завершился, отвечаем им.
   */
  @Volatile private var ожидаемыйМикрофон: Boolean? = null

  /** Номер последнего запроса микрофона — ожидание снимается только по нему. */
  private var номерЗапросаМикрофона = 0

  /** Включения и выключения микрофона идут по одному. */
  private val замокМикрофона = Mutex()

  /** Участник для экрана: id, имя и аватар. */
  data class Лицо(val id: String, val имя: String, val аватар: String?)

  /** Лицо участника; аватар берётся из его метадаты. */
  private fun лицоИз(п: Participant): Лицо {
    // Metadata is parsed as a JSON object. A malformed string is swallowed and leaves the avatar
    // null.
    var аватар: String? = null
    try {
      val м = п.metadata
      if (!м.isNullOrBlank()) {
        val тело = JSONObject(м)
        val а = тело.optString("аватар")
        // For a JSON null value optString returns the text "null", so that text is also treated as
        // no avatar.
        if (а.isNotBlank() && а != "null") аватар = а
      }
    } catch (_: Throwable) {}
    // A missing identity or name becomes an empty string.
    return Лицо(
      id = п.identity?.value ?: "",
      имя = п.name ?: "",
      аватар = полныйАдрес(аватар),
    )
  }

  /** Адрес аватара, разрешённый относительно адреса сайта. */
  private fun полныйАдрес(имяФайла: String?): String? {
    // A blank name gives no avatar. Otherwise a relative name is resolved against a fixed base
    // address, an absolute URL passes through resolve unchanged, and the raw name is returned if
    // parsing fails.
    if (имяФайла.isNullOrBlank()) return null
    return try {
      URI("https://test.app-host.example/").resolve(имяФайла).toString()
    } catch (_: Throwable) {
      имяФайла
    }
  }

  /** Лицо локального участника. */
  fun своёЛицо(): Лицо? = комната?.localParticipant?.let { лицоИз(it) }

  /** Кто сейчас говорит; своё лицо — последним. */
  fun говорящие(): List<Лицо> {
    val к = комната ?: return emptyList()
    val мой = к.localParticipant.identity?.value
    // Sort keys are 0 for others and 1 for the local id. sortedBy is stable, so remote speakers
    // keep their order and the local one moves to the end.
    return к.activeSpeakers.map { лицоИз(it) }.sortedBy { if (it.id == мой) 1 else 0 }
  }

  /**
   * Must be called before войти; returns the result of Rnnoise.загрузить.
   */
  fun готов(контекст: Context): Boolean {
    приложение = контекст.applicationContext
    return Rnnoise.загрузить()
  }

  /** Есть ли комната. */
  val идёт: Boolean
    get() = комната != null

  /** Микрофон включён; пока запрос не завершился — запрошенное состояние. */
  fun микрофонВключён(): Boolean {
    val к = комната ?: return false
    val ожидаемый = ожидаемыйМикрофон
    // While a toggle is pending, its requested value wins, so a quick second tap flips from the
    // requested state and not from the stale actual one.
    if (ожидаемый != null) return ожидаемый
    return к.localParticipant.isMicrophoneEnabled
  }

  /** Выключен ли звук собеседников. */
  val слухВыключен: Boolean
    get() = оглохСейчас

  /**
   * Every message is a JSON object whose "вид" names the kind and whose other fields come from the
   * builder. Without a слушатель the message is dropped.
   */
  private fun послать(вид: String, добавить: JSONObject.() -> Unit = {}) {
    val тело = JSONObject().put("вид", вид)
    тело.добавить()
    слушатель?.invoke(тело.toString())
  }

  /**
   * "дорожка" is true whenever a microphone publication exists, even if it is muted.
   */
  private fun участник(п: Participant, я: Boolean): JSONObject = JSONObject()
    .put("id", п.identity?.value ?: "")
    .put("имя", п.name ?: "")
    .put("мета", п.metadata ?: "")
    .put("микрофон", п.isMicrophoneEnabled)
    .put("дорожка", п.getTrackPublication(Track.Source.MICROPHONE) != null)
    .put("я", я)

  /**
   * The local participant comes first with "я" true. Without a room the state is "DISCONNECTED"
   * and both arrays are empty.
   */
  fun снимок(): JSONObject {
    val к = комната
    val люди = JSONArray()
    if (к != null) {
      люди.put(участник(к.localParticipant, true))
      for (п in к.remoteParticipants.values) люди.put(участник(п, false))
    }
    val говорят = JSONArray()
    if (к != null) for (п in к.activeSpeakers) говорят.put(п.identity?.value ?: "")
    return JSONObject()
      .put("идёт", к != null)
      .put("состояние", к?.state?.name ?: "DISCONNECTED")
      .put("люди", люди)
      .put("говорят", говорят)
      .put("оглох", оглохСейчас)
      .put("режимШума", режимШума)
      .put("комната", метаКомнаты ?: JSONObject())
      .put("устройства", устройства())
      .put("отчёт", отчёт())
  }

  private fun устройства(): JSONObject {
    val переключатель = комната?.audioHandler as? AudioSwitchHandler
    val список = JSONArray()
    переключатель?.availableAudioDevices?.forEach {
      // The id is the device's class simple name, such as "BluetoothHeadset", which is the same
      // key вывод matches on.
      список.put(JSONObject().put("id", it.javaClass.simpleName).put("подпись", it.name))
    }
    return JSONObject()
      .put("вывод", список)
      .put("выбран", переключатель?.selectedAudioDevice?.javaClass?.simpleName ?: "")
  }

  /**
   * Counters read from the noise processor, plus the current mode.
   */
  private fun отчёт(): JSONObject = JSONObject()
    .put("rnnoiseКадров", шумодав.обработано.get())
    .put("rnnoiseПропущено", шумодав.пропущено.get())
    .put("речь", шумодав.речь)
    .put("режим", режимШума)

  private fun разослатьЛюдей() = послать("люди") { put("снимок", снимок()) }

  /** Войти в комнату по url и token из опций. */
  fun войти(опции: JSONObject) {
    val контекст = приложение
    if (контекст == null) {
      послать("ошибка") { put("код", "нет-контекста") }
      return
    }
    // A second join while a room exists only reports CONNECTED, and the new options are ignored.
    if (комната != null) {
      послать("состояние") { put("состояние", "CONNECTED") }
      return
    }
    if (ContextCompat.checkSelfPermission(
        контекст, android.Manifest.permission.RECORD_AUDIO
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      послать("ошибка") { put("код", "микрофон-разрешение") }
      return
    }
    // A failed load is only logged, and the join still proceeds.
    if (!Rnnoise.загрузить()) {
      Приборы.отметить("голос: rnnoise не загрузился")
    }
    режимШума = опции.optString("режимШума", "rnnoise")
    громкостьПроцент = опции.optInt("громкость", 100)
    оглохСейчас = опции.optBoolean("оглох", false)
    val микрофонВкл = опции.optBoolean("микрофон", true)
    метаКомнаты = опции.optJSONObject("комната")
    // Drops any requested microphone state left over from an earlier session.
    ожидаемыйМикрофон = null
    // getString throws JSONException when url or token is absent. This happens before any
    // coroutine starts, so the caller sees it.
    val url = опции.getString("url")
    val token = опции.getString("token")

    область.launch {
      // Remembers the room created by this attempt, so the catch block tears down only that room.
      var своя: Room? = null
      try {
        val опцииКомнаты = RoomOptions(
          adaptiveStream = false,
          dynacast = false,
          audioTrackCaptureDefaults = параметрыЗахвата(режимШума),
          audioTrackPublishDefaults = AudioTrackPublishDefaults(dtx = true, red = true),
          reconnectPolicy = object : ReconnectPolicy {
            override fun getNextRetryDelay(context: ReconnectContext): Duration? {
              // Переподключаемся не дольше минуты, паузы растут до 4 секунд.
              if (context.elapsedTime.inWholeMilliseconds > 60_000) return null
              // Delay is min((n+1)*300, 4000) ms. Retry 0 waits 300 ms, retry 12 waits 3900 ms and
              // retry 13 onward waits 4000 ms. After 60 s in total, null stops reconnecting.
              return minOf((context.retryCount + 1) * 300L, 4_000L).toDuration(DurationUnit.MILLISECONDS)
            }
          },
        )
        val комнатаСоздана = LiveKit.create(
          контекст,
          опцииКомнаты,
          LiveKitOverrides(
            audioOptions = AudioOptions(
              javaAudioDeviceModuleCustomizer = { it.setSampleRate(ЧАСТОТА) },
              // Шумодав обрабатывает захваченный звук.
              audioProcessorOptions = AudioProcessorOptions(шумодав),
            ),
          ),
        )
        // Published before connect, so state reads and the event collector see this room while it
        // connects.
        комната = комнатаСоздана
        своя = комнатаСоздана
        // Порядок предпочтения устройств вывода.
        (комнатаСоздана.audioHandler as? AudioSwitchHandler)?.setPreferredDeviceList(
          listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Speakerphone::class.java,
            AudioDevice.Earpiece::class.java,
          ),
        )
        наИзменение?.invoke(true)

        // Started before connect, so events raised while connecting reach обработать.
        событияЗадача = область.launch {
          комнатаСоздана.events.events.collect { обработать(комнатаСоздана, it) }
        }
        шумодав.включён = режимШума == "rnnoise"

        послать("состояние") { put("состояние", "CONNECTING") }
        комнатаСоздана.connect(url, token)

        // Applied after connect, reusing the flag from the options or from the last оглох call.
        комнатаСоздана.setSpeakerMute(оглохСейчас)

        // Микрофон публикуем всегда; если он не нужен — сразу выключаем,
        // а на это время глушим захват.
        if (!микрофонВкл) комнатаСоздана.setMicrophoneMute(true)
        try {
          комнатаСоздана.localParticipant.setMicrophoneEnabled(true)
          if (!микрофонВкл) комнатаСоздана.localParticipant.setMicrophoneEnabled(false)
        } finally {
          // Runs in finally, so capture is unmuted again even when enabling or disabling the
          // microphone throws.
          if (!микрофонВкл) комнатаСоздана.setMicrophoneMute(false)
        }

        // Covers participants already present at join; later ones get it through
        // ParticipantConnected and TrackSubscribed.
        применитьГромкость()
        послать("вошли") { put("снимок", снимок()) }
        наСостояние?.invoke()
      } catch (ошибка: Throwable) {
        Приборы.отметить("голос: не вошли: ${ошибка.javaClass.simpleName}: ${ошибка.message}")
        // Комнату, созданную до ошибки, закрываем.
        // The room is cleared before disconnecting, so обработать treats its events as stale.
        // A newer room, entered after выйти, stays current.
        if (комната === своя) {
          комната = null
          событияЗадача?.cancel()
          наИзменение?.invoke(false)
        }
        // Wrapped so that a failing disconnect or release cannot stop the error report below.
        runCatching { своя?.disconnect(); своя?.release() }
        наСостояние?.invoke()
        послать("ошибка") {
          put("код", "вход")
          put("сообщение", ошибка.message ?: ошибка.javaClass.simpleName)
        }
      }
    }
  }

  fun выйти() {
    val к = комната ?: return
    // Cleared before disconnecting, so events from the closing room fail the identity check in
    // обработать.
    комната = null
    метаКомнаты = null
    событияЗадача?.cancel()
    событияЗадача = null
    // Both push-to-talk timers are cancelled, so none fires after leaving.
    хвостРации?.cancel(); хвостРации = null
    пределРации?.cancel(); пределРации = null
    ожидаемыйМикрофон = null
    runCatching { к.disconnect(); к.release() }
    наИзменение?.invoke(false)
    послать("состояние") { put("состояние", "DISCONNECTED"); put("причина", "мы") }
    наСостояние?.invoke()
  }

  /** Включить или выключить микрофон. */
  fun микрофон(вкл: Boolean) {
    val к = комната ?: return
    // Bumping the counter stops any pending one-second clear from микрофонОтКруга. Dropping the
    // expected state makes микрофонВключён read the participant's real state.
    номерЗапросаМикрофона++
    ожидаемыйМикрофон = null
    область.launch {
      try {
        // The mutex queues this call behind other microphone requests, so enable and disable reach
        // LiveKit in order.
        замокМикрофона.withLock { к.localParticipant.setMicrophoneEnabled(вкл) }
      } catch (ошибка: Throwable) {
        послать("ошибка") {
          put("код", "микрофон")
          put("сообщение", ошибка.message ?: "")
        }
      }
      разослатьЛюдей()
      наСостояние?.invoke()
    }
  }

  /** Выключить или вернуть звук собеседников. */
  fun оглох(вкл: Boolean) {
    // Stored even without a room and applied on the next join.
    оглохСейчас = вкл
    комната?.setSpeakerMute(вкл)
    наСостояние?.invoke()
  }

  /** Переключить микрофон; заглушённому руководством включать нельзя. */
  fun переключитьМикрофон() {
    if (комната == null) return
    val вкл = !микрофонВключён()
    // Only turning the microphone on is blocked; turning it off is always allowed.
    if (вкл && заглушёнРуководством) return
    микрофонОтКруга(вкл, "микрофон")
  }

  /** Переключить эфир; заглушённому руководством включать нельзя. */
  fun переключитьЭфир() {
    if (комната == null) return
    val вкл = !микрофонВключён()
    if (вкл && заглушёнРуководством) return
    микрофонОтКруга(вкл, "эфир")
  }

  /** Нажали рацию — открыть эфир и отменить отложенное закрытие. */
  fun рацияВниз() {
    if (комната == null) return
    // A microphone muted by management blocks push-to-talk entirely, and no timer is started.
    if (заглушёнРуководством) return
    хвостРации?.cancel(); хвостРации = null
    // Each press restarts the 180 s limit.
    пределРации?.cancel()
    // Потолок: зажал кнопку и ушёл — эфир не застрянет открытым.
    пределРации = область.launch {
      kotlinx.coroutines.delay(180_000L)
      // Cleared before acting, so a later release does not cancel a job that has already finished.
      пределРации = null
      микрофонОтКруга(false, "эфир")
    }
    микрофонОтКруга(true, "эфир")
  }

  /**
   * Отпустили — эфир закрывается через 220 мс.
   * Если за это время рацию нажали снова, [рацияВниз] отменит закрытие.
   */
  fun рацияВверх() {
    // Releasing ends the hold limit and schedules the close. Release at t=0 and press again at
    // t=100 ms: рацияВниз cancels the tail, and the broadcast never goes off.
    пределРации?.cancel(); пределРации = null
    хвостРации?.cancel()
    хвостРации = область.launch {
      kotlinx.coroutines.delay(220)
      хвостРации = null
      микрофонОтКруга(false, "эфир")
    }
  }

  /** Заглушить чужой голос или вернуть слух. */
  fun переключитьСлух() {
    val вкл = !оглохСейчас
    оглох(вкл)
    послать("оглох") { put("вкл", вкл) }
  }

  /** Включить или выключить микрофон, сразу показав запрошенное состояние. */
  private fun микрофонОтКруга(вкл: Boolean, вид: String) {
    val к = комната ?: return
    // Each request gets a new number. If request 5 turns the mic on and request 6 turns it off
    // within a second, request 5's delayed check sees 6 and skips, and only request 6 clears the
    // expected state.
    val номер = ++номерЗапросаМикрофона
    // Set before the coroutine starts, so the refresh on the next line already shows the requested
    // state.
    ожидаемыйМикрофон = вкл
    наСостояние?.invoke()
    область.launch {
      var ушло = false
      try {
        замокМикрофона.withLock { к.localParticipant.setMicrophoneEnabled(вкл) }
        ушло = true
      } catch (ошибка: Throwable) {
        послать("ошибка") {
          put("код", "микрофон")
          put("сообщение", ошибка.message ?: "")
        }
      }
      // If the room was left or replaced during the call, nothing is reported. выйти has already
      // cleared the expected state.
      if (комната !== к) return@launch
      if (ушло) {
        // Success messages use the kind the caller passed: "эфир" reports "открыт", anything else
        // reports "вкл".
        if (вид == "эфир") послать("эфир") { put("открыт", вкл) }
        else послать("микрофон") { put("вкл", вкл) }
      }
      разослатьЛюдей()
      наСостояние?.invoke()
      // Через секунду снимаем ожидание, если нового запроса не было.
      область.launch {
        kotlinx.coroutines.delay(1_000L)
        if (номер == номерЗапросаМикрофона) {
          ожидаемыйМикрофон = null
          наСостояние?.invoke()
        }
      }
    }
  }

  /** Громкость собеседников в процентах, от 0 до 100. */
  fun громкость(процент: Int) {
    // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
    громкостьПроцент = процент.coerceIn(0, 100)
    применитьГромкость()
  }

  private fun применитьГромкость() {
    val к = комната ?: return
    // For example, 75 percent gives a factor of 0.75.
    val коэф = громкостьПроцент / 100.0
    for (п in к.remoteParticipants.values) {
      // Each pair holds a publication and its track. The track is null until subscribed, so
      // TrackSubscribed calls this again.
      for ((_, трек) in п.audioTrackPublications) {
        (трек as? RemoteAudioTrack)?.setVolume(коэф)
      }
    }
  }

  /** Сменить режим шумоподавления. */
  fun шум(режим: String) {
    // The mode is always stored. With a published microphone it also takes effect at once through
    // applyOptions.
    режимШума = режим
    шумодав.включён = режим == "rnnoise"
    (комната?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack)
      ?.applyOptions(параметрыЗахвата(режим))
    послать("шум") { put("режим", режим) }
  }

  /**
   * Builds the capture options from five booleans: the first depends on the mode, and the others
   * are fixed.
   */
  private fun параметрыЗахвата(режим: String): LocalAudioTrackOptions {
    // Встроенное шумоподавление WebRTC — только в режиме «обычный».
    return LocalAudioTrackOptions(режим == "обычный", true, true, true, false)
  }

  /** Выбрать вывод по имени класса устройства. */
  fun вывод(id: String) {
    // An id that matches no device passes null to selectDevice.
    val переключатель = комната?.audioHandler as? AudioSwitchHandler ?: return
    val цель = переключатель.availableAudioDevices.firstOrNull { it.javaClass.simpleName == id }
    переключатель.selectDevice(цель)
    послать("устройства") { put("устройства", устройства()) }
  }

  private fun обработать(к: Room, с: RoomEvent) {
    // Events from a room that is no longer current are dropped, and listeners are not notified.
    if (комната !== к) return
    when (с) {
      is RoomEvent.Connected -> послать("состояние") { put("состояние", "CONNECTED") }
      is RoomEvent.Reconnecting -> послать("состояние") { put("состояние", "RECONNECTING") }
      is RoomEvent.Reconnected -> {
        применитьГромкость()
        послать("состояние") { put("состояние", "RECONNECTED") }
        разослатьЛюдей()
      }
      is RoomEvent.Disconnected -> {
        // The reason is read before any state is torn down.
        val причина = с.reason.name
        // The room is cleared before release, so later events from it fail the identity check
        // above.
        комната = null
        метаКомнаты = null
        событияЗадача?.cancel()
        runCatching { к.release() }
        наИзменение?.invoke(false)
        послать("состояние") { put("состояние", "DISCONNECTED"); put("причина", причина) }
      }
      is RoomEvent.ParticipantConnected -> {
        применитьГромкость(); разослатьЛюдей()
        послать("вход") { put("id", с.participant.identity?.value ?: "") }
      }
      is RoomEvent.ParticipantDisconnected -> {
        разослатьЛюдей()
        послать("выход") { put("id", с.participant.identity?.value ?: "") }
      }
      is RoomEvent.ActiveSpeakersChanged -> {
        val говорят = JSONArray()
        for (п in с.speakers) говорят.put(п.identity?.value ?: "")
        послать("говорят") { put("id", говорят) }
      }
      is RoomEvent.TrackSubscribed -> { применитьГромкость(); разослатьЛюдей() }
      is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted,
      is RoomEvent.TrackPublished, is RoomEvent.TrackUnpublished,
      is RoomEvent.ParticipantMetadataChanged, is RoomEvent.LocalTrackSubscribed,
      is RoomEvent.ParticipantNameChanged, -> разослатьЛюдей()
      is RoomEvent.FailedToConnect -> послать("ошибка") {
        put("код", "вход"); put("сообщение", с.error.message ?: "")
      }
      else -> Unit
    }
    // Runs after every event of the current room, including the kinds ignored above.
    наСостояние?.invoke()
  }
}
