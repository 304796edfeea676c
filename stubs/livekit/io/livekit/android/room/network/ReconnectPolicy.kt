/* Stand-in for the LiveKit SDK's reconnect rule (stubs/livekit). */
package io.livekit.android.room.network

import kotlin.time.Duration

data class ReconnectContext(val retryCount: Int, val elapsedTime: Duration)

interface ReconnectPolicy {
  /** Пауза перед следующей попыткой; null — больше не пытаться. */
  fun getNextRetryDelay(context: ReconnectContext): Duration?
}
