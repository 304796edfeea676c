/*
 * Stand-in for the LiveKit Android client SDK (stubs/livekit): the real SDK needs WebRTC's
 * Android-only native library and can't run on the JVM. Only the members the app calls, doing the
 * work in small: rooms meet in an in-memory server (io.livekit.android.room.Сервер).
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.network.ReconnectPolicy
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
  fun create(
    appContext: Context,
    options: RoomOptions = RoomOptions(),
    overrides: LiveKitOverrides = LiveKitOverrides(),
  ): Room = Room(appContext.applicationContext, options, overrides)
}

data class RoomOptions(
  val adaptiveStream: Boolean = false,
  val dynacast: Boolean = false,
  val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
  val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
  /** Без правила переподключения обрыв сразу заканчивается отключением. */
  val reconnectPolicy: ReconnectPolicy? = null,
)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(
  val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
  val audioProcessorOptions: AudioProcessorOptions? = null,
)
