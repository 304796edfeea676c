/* Stand-in for the LiveKit SDK's audio tracks (stubs/livekit). */
package io.livekit.android.room.track

open class Track {
  enum class Source { MICROPHONE }
}

class TrackPublication(val track: Track?) {
  var muted = false
    internal set
}

data class LocalAudioTrackOptions(
  val noiseSuppression: Boolean = true,
  val echoCancellation: Boolean = true,
  val autoGainControl: Boolean = true,
  val highPassFilter: Boolean = true,
  val typingNoiseDetection: Boolean = true,
)

class LocalAudioTrack(options: LocalAudioTrackOptions) : Track() {
  var options = options
    private set

  fun applyOptions(options: LocalAudioTrackOptions) {
    this.options = options
  }
}

class RemoteAudioTrack : Track() {
  /** Громкость воспроизведения, 0..1. */
  var громкость = 1.0
    private set

  /**
   * Only stores it; LiveKit sets the WebRTC track's playback volume.
   */
  fun setVolume(volume: Double) {
    громкость = volume
  }
}
