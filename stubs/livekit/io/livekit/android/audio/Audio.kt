/* Stand-in for the LiveKit SDK's audio processing and output switching (stubs/livekit). */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.nio.ByteBuffer

/** Обработчик захваченного звука: кадры по 10 мс, float-отсчёты в прямом буфере. */
interface AudioProcessorInterface {
  fun isEnabled(): Boolean
  fun getName(): String
  fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
  fun resetAudioProcessing(newRate: Int)
  fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

data class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)

interface AudioHandler {
  fun start()
  fun stop()
}

/** Вывод звука через настоящий AudioSwitch; создаётся при входе в комнату. */
class AudioSwitchHandler(private val контекст: Context) : AudioHandler {
  private var предпочтения: List<Class<out AudioDevice>>? = null
  private var переключатель: AudioSwitch? = null

  val availableAudioDevices: List<AudioDevice>
    get() = переключатель?.availableAudioDevices ?: emptyList()

  val selectedAudioDevice: AudioDevice?
    get() = переключатель?.selectedAudioDevice

  fun setPreferredDeviceList(preferredDeviceList: List<Class<out AudioDevice>>) {
    предпочтения = preferredDeviceList
  }

  fun selectDevice(audioDevice: AudioDevice?) {
    переключатель?.selectDevice(audioDevice)
  }

  override fun start() {
    if (переключатель != null) return
    val список = предпочтения
    // The device-change callback is empty in this stub, unlike the SDK's handler, which passes
    // changes to its audioDeviceChangeListener.
    переключатель = (if (список == null) AudioSwitch(контекст)
      else AudioSwitch(контекст, preferredDeviceList = список)).also { it.start { _, _ -> } }
  }

  override fun stop() {
    переключатель?.stop()
    переключатель = null
  }
}
