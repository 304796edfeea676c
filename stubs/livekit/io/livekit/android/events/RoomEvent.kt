/* Stand-in for the LiveKit SDK's room events (stubs/livekit): only the fields the app reads. */
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)

/**
 * Only the two reasons this stub produces; the SDK's DisconnectReason has more.
 */
enum class DisconnectReason { CLIENT_INITIATED, RECONNECT_FAILED }

sealed class RoomEvent {
  class Connected : RoomEvent()
  class Reconnecting : RoomEvent()
  class Reconnected : RoomEvent()
  class Disconnected(val reason: DisconnectReason) : RoomEvent()
  class FailedToConnect(val error: Throwable) : RoomEvent()
  class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
  class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
  class ParticipantMetadataChanged : RoomEvent()
  class ParticipantNameChanged : RoomEvent()
  class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
  class TrackPublished : RoomEvent()
  class TrackUnpublished : RoomEvent()
  class TrackSubscribed : RoomEvent()
  class LocalTrackSubscribed : RoomEvent()
  class TrackMuted : RoomEvent()
  class TrackUnmuted : RoomEvent()
}
