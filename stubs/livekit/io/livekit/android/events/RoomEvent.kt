/* Stand-in for the LiveKit SDK's room events (stubs/livekit). */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)

enum class DisconnectReason { CLIENT_INITIATED, RECONNECT_FAILED }

sealed class RoomEvent(val room: Room) {
  class Connected(room: Room) : RoomEvent(room)
  class Reconnecting(room: Room) : RoomEvent(room)
  class Reconnected(room: Room) : RoomEvent(room)
  class Disconnected(room: Room, val reason: DisconnectReason) : RoomEvent(room)
  class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)
  class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
  class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
  class ParticipantMetadataChanged(room: Room, val participant: Participant) : RoomEvent(room)
  class ParticipantNameChanged(room: Room, val participant: Participant) : RoomEvent(room)
  class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
  class TrackPublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
  class TrackUnpublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
  class TrackSubscribed(
    room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant,
  ) : RoomEvent(room)
  class LocalTrackSubscribed(room: Room, val publication: TrackPublication) : RoomEvent(room)
  class TrackMuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
  class TrackUnmuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
}
