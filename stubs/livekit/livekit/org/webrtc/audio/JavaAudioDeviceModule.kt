/* Stand-in for WebRTC's JavaAudioDeviceModule (stubs/livekit): only the capture sample rate. */
package livekit.org.webrtc.audio

class JavaAudioDeviceModule private constructor() {
  class Builder {
    var частота = 48_000
      private set

    fun setSampleRate(sampleRate: Int): Builder {
      частота = sampleRate
      return this
    }
  }
}
