/*
 * Stand-in for the LiveKit SDK's Room and the LiveKit server (stubs/livekit). Rooms connected in
 * this process to the same url and room name meet in Сервер; each sees the others as remote
 * participants. Captured audio is read from android.media.AudioRecord and handed to the capture
 * processor; pacing and reconnect pauses are coroutine delays on the main dispatcher.
 */
package io.livekit.android.room

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.network.ReconnectContext
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

class Room internal constructor(
  контекст: Context,
  internal val параметры: RoomOptions,
  замены: LiveKitOverrides,
) {
  private val звук = замены.audioOptions
  private val обработчик = звук?.audioProcessorOptions?.capturePostProcessor

  enum class State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

  var state = State.DISCONNECTED
    private set

  private val поток = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
  val events = EventListenable(поток.asSharedFlow())
  val audioHandler: AudioHandler = AudioSwitchHandler(контекст)
  val localParticipant = LocalParticipant(this)

  private val удалённые = LinkedHashMap<Participant.Identity, RemoteParticipant>()
  val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
    get() = удалённые

  var activeSpeakers: List<Participant> = emptyList()
    private set

  /** Захват заглушён (setMicrophoneMute) и воспроизведение заглушено (setSpeakerMute). */
  var микрофонЗаглушён = false
    private set
  var звукЗаглушён = false
    private set

  internal var ключСервера: String? = null
  private val область = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private var захват: Job? = null
  private var переподключение: Job? = null
  private var обрывДо = 0L

  /** url — ws:// или wss://; token — JWT, из которого берутся sub, name, metadata и video.room. */
  suspend fun connect(url: String, token: String) {
    val схема = URI(url).scheme
    require(схема == "ws" || схема == "wss") { "url must be ws:// or wss://: $url" }
    val части = token.split('.')
    require(части.size == 3) { "token is not a JWT" }
    // Only the payload is decoded and the signature is never checked in this stub, unlike a
    // LiveKit server, which rejects tokens not signed with its API secret.
    val тело = JSONObject(String(Base64.getUrlDecoder().decode(части[1]), Charsets.UTF_8))
    val имяКомнаты = тело.getJSONObject("video").getString("room")
    localParticipant.identity = Participant.Identity(тело.getString("sub"))
    localParticipant.name = тело.optString("name")
    localParticipant.metadata = тело.optString("metadata")
    state = State.CONNECTING
    yield() // ответ сервера приходит не сразу
    check(state == State.CONNECTING) { "disconnected while connecting" }
    state = State.CONNECTED
    audioHandler.start()
    послать(RoomEvent.Connected())
    Сервер.войти("$url#$имяКомнаты", this)
  }

  fun disconnect() {
    if (state == State.DISCONNECTED) return
    уйти(DisconnectReason.CLIENT_INITIATED)
  }

  fun release() {
    audioHandler.stop()
    область.cancel()
  }

  fun setMicrophoneMute(muted: Boolean) {
    микрофонЗаглушён = muted
    микрофонИзменился()
  }

  /**
   * Only records the flag in this stub; LiveKit's Room also mutes playback of remote audio.
   */
  fun setSpeakerMute(muted: Boolean) {
    звукЗаглушён = muted
  }

  private fun послать(событие: RoomEvent) {
    поток.tryEmit(событие)
  }

  private fun уйти(причина: DisconnectReason) {
    Сервер.выйти(this)
    state = State.DISCONNECTED
    переподключение?.cancel()
    обновитьЗахват()
    послать(RoomEvent.Disconnected(причина))
  }

  internal val говорит: Boolean
    get() = state != State.DISCONNECTED && localParticipant.isMicrophoneEnabled && !микрофонЗаглушён

  internal fun микрофонИзменился() {
    обновитьЗахват()
    Сервер.микрофонИзменился(this)
  }

  // ─── со стороны сервера ───

  internal fun пришёл(другая: Room) {
    val свой = другая.localParticipant
    val удалённый = RemoteParticipant(свой.identity, свой.name, свой.metadata)
    удалённые[удалённый.identity!!] = удалённый
    послать(RoomEvent.ParticipantConnected(удалённый))
    дорожкаИзменилась(другая)
  }

  internal fun ушёл(другая: Room) {
    val удалённый = удалённые.remove(другая.localParticipant.identity) ?: return
    послать(RoomEvent.ParticipantDisconnected(удалённый))
  }

  /** Повторяет у себя дорожку микрофона другой комнаты. */
  internal fun дорожкаИзменилась(другая: Room) {
    val удалённый = удалённые[другая.localParticipant.identity] ?: return
    val та = другая.localParticipant.getTrackPublication(Track.Source.MICROPHONE) ?: return
    val эта = удалённый.getTrackPublication(Track.Source.MICROPHONE)
    if (эта == null) {
      удалённый.публикации[Track.Source.MICROPHONE] = TrackPublication(RemoteAudioTrack()).also { it.muted = та.muted }
      послать(RoomEvent.TrackPublished())
      послать(RoomEvent.TrackSubscribed())
    } else if (эта.muted != та.muted) {
      эта.muted = та.muted
      послать(if (та.muted) RoomEvent.TrackMuted() else RoomEvent.TrackUnmuted())
    }
  }

  internal fun говорящиеИзменились(говорящие: List<Room>) {
    val список = говорящие.map {
      if (it === this) localParticipant else удалённые[it.localParticipant.identity] ?: return
    }
    if (список.map { it.identity } == activeSpeakers.map { it.identity }) return
    activeSpeakers = список
    послать(RoomEvent.ActiveSpeakersChanged(список))
  }

  /** Связь с сервером рвётся на мс миллисекунд (null — навсегда); комната переподключается. */
  internal fun оборвать(мс: Long?) {
    обрывДо = if (мс == null) Long.MAX_VALUE else SystemClock.elapsedRealtime() + мс
    if (state != State.CONNECTED) return
    state = State.RECONNECTING
    послать(RoomEvent.Reconnecting())
    переподключение = область.launch {
      val начало = SystemClock.elapsedRealtime()
      var попытка = 0
      while (true) {
        val пауза = параметры.reconnectPolicy?.getNextRetryDelay(
          ReconnectContext(попытка, (SystemClock.elapsedRealtime() - начало).milliseconds)
        )
        if (пауза == null) {
          уйти(DisconnectReason.RECONNECT_FAILED)
          return@launch
        }
        delay(пауза)
        попытка++
        if (SystemClock.elapsedRealtime() >= обрывДо) {
          state = State.CONNECTED
          послать(RoomEvent.Reconnected())
          return@launch
        }
      }
    }
  }

  // ─── захват звука ───

  private fun обновитьЗахват() {
    val нужен = говорит && обработчик != null
    if (нужен && захват == null) захват = область.launch { захватывать() }
    if (!нужен) {
      захват?.cancel()
      захват = null
    }
  }

  /** Кадры по 10 мс из AudioRecord, float-отсчёты в диапазоне 16 бит, — в обработчик захвата. */
  private suspend fun захватывать() {
    // Frames go only to the capture processor, and only while one is set; nothing is sent, so
    // other rooms' remote tracks carry no audio, unlike the SDK, which publishes the microphone to
    // the server.
    val обработчик = обработчик ?: return
    val сборщик = JavaAudioDeviceModule.Builder()
    звук?.javaAudioDeviceModuleCustomizer?.invoke(сборщик)
    val частота = сборщик.частота
    val отсчётов = частота / 100
    val запись = AudioRecord(
      MediaRecorder.AudioSource.VOICE_COMMUNICATION, частота,
      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, отсчётов * 2 * 4,
    )
    val кадр = ShortArray(отсчётов)
    val буфер = ByteBuffer.allocateDirect(отсчётов * 4).order(ByteOrder.nativeOrder())
    обработчик.initializeAudioProcessing(частота, 1)
    try {
      запись.startRecording()
      while (true) {
        if (запись.read(кадр, 0, отсчётов) == отсчётов && обработчик.isEnabled()) {
          for (i in 0 until отсчётов) буфер.putFloat(i * 4, кадр[i].toFloat())
          обработчик.processAudio(1, отсчётов, буфер)
        }
        delay(10)
      }
    } finally {
      запись.stop()
      запись.release()
    }
  }
}

/** Сервер LiveKit в памяти процесса: комнаты с одним url и именем комнаты видят друг друга. */
object Сервер {
  private val комнаты = HashMap<String, MutableList<Room>>()

  internal fun войти(ключ: String, комната: Room) {
    val список = комнаты.getOrPut(ключ) { ArrayList() }
    for (другая in список) {
      другая.пришёл(комната)
      комната.пришёл(другая)
    }
    список += комната
    комната.ключСервера = ключ
    говорящие(список)
  }

  internal fun выйти(комната: Room) {
    val список = комнаты[комната.ключСервера ?: return] ?: return
    список.remove(комната)
    комната.ключСервера = null
    for (другая in список) другая.ушёл(комната)
    говорящие(список)
  }

  internal fun микрофонИзменился(комната: Room) {
    val список = комнаты[комната.ключСервера ?: return] ?: return
    for (другая in список) if (другая !== комната) другая.дорожкаИзменилась(комната)
    говорящие(список)
  }

  private fun говорящие(список: List<Room>) {
    // Every room with an unmuted published microphone counts as a speaker, in join order, unlike a
    // LiveKit server, which picks and ranks speakers by audio level.
    val говорят = список.filter { it.говорит }
    for (комната in список) комната.говорящиеИзменились(говорят)
  }

  /** Обрывает связь участника identity на мс миллисекунд, а с null — навсегда. */
  fun оборвать(identity: String, мс: Long?) {
    комнаты.values.flatten().firstOrNull { it.localParticipant.identity?.value == identity }?.оборвать(мс)
  }
}
