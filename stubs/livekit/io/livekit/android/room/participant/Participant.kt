/* Stand-in for the LiveKit SDK's participants (stubs/livekit). */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class AudioTrackPublishDefaults(val dtx: Boolean = true, val red: Boolean = true)

open class Participant(identity: Identity?, name: String?, metadata: String?) {
  data class Identity(val value: String)

  var identity = identity
    internal set
  var name = name
    internal set
  var metadata = metadata
    internal set

  internal val публикации = LinkedHashMap<Track.Source, TrackPublication>()

  fun getTrackPublication(source: Track.Source): TrackPublication? = публикации[source]

  val isMicrophoneEnabled: Boolean
    get() = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

  /**
   * Lists every publication, as the microphone is the only source in this stub; the SDK keeps only
   * the audio ones.
   */
  val audioTrackPublications: List<Pair<TrackPublication, Track?>>
    get() = публикации.values.map { it to it.track }
}

class RemoteParticipant internal constructor(identity: Identity?, name: String?, metadata: String?) :
  Participant(identity, name, metadata)

class LocalParticipant internal constructor(private val комната: Room) : Participant(null, null, null) {
  /** Первый вызов публикует дорожку микрофона, следующие глушат и возвращают её. */
  suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
    val публикация = getTrackPublication(Track.Source.MICROPHONE)
    if (публикация == null) {
      if (!enabled) return true
      val параметры = комната.параметры.audioTrackCaptureDefaults ?: LocalAudioTrackOptions()
      публикации[Track.Source.MICROPHONE] = TrackPublication(LocalAudioTrack(параметры))
    } else {
      публикация.muted = !enabled
    }
    комната.микрофонИзменился()
    return true
  }
}
