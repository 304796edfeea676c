/*
 * Runs as a microphone-typed foreground service while the voice engine is active, showing an
 * ongoing notification whose buttons send actions back into this same service. onCreate creates
 * the channel, enters the foreground, subscribes to engine state changes to refresh the
 * notification and requests voice-communication audio focus. onDestroy undoes this: it clears the
 * flag and the subscription and abandons focus. The companion's volatile работает flag lets
 * Приборы report whether the service is running.
 */
package com.brasatra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.brasatra.app.golos.GolosDvizhok

/**
 * Служба переднего плана, пока идёт голос: постоянное уведомление с кнопками микрофона,
 * слуха и выхода, и аудиофокус для связи.
 */
class VoiceService : Service() {
    private var запросФокуса: AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, because обновить checks this flag and may be called as soon as наСостояние is
        // attached.
        работает = true
        val канал = NotificationChannel(КАНАЛ, getString(R.string.voice_channel), NotificationManager.IMPORTANCE_LOW)
        канал.description = getString(R.string.voice_channel_desc)
        getSystemService(NotificationManager::class.java).createNotificationChannel(канал)
        // MainActivity starts this service with startForegroundService, so it has to enter the
        // foreground promptly. Below API 30 the type argument is 0.
        ServiceCompat.startForeground(
            this, НОМЕР, уведомление(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        )
        // The engine holds a single state callback. This replaces any earlier one, and onDestroy
        // clears it.
        GolosDvizhok.наСостояние = { обновить() }
        запроситьФокус()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing, so MainActivity's plain start requests,
        // which carry no action, only keep the service running.
        when (intent?.action) {
            МИКРОФОН -> GolosDvizhok.переключитьМикрофон()
            СЛУХ -> GolosDvizhok.переключитьСлух()
            ВЫЙТИ -> GolosDvizhok.выйти()
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        работает = false
        GolosDvizhok.наСостояние = null
        // Focus is abandoned only if a request was built in запроситьФокус.
        запросФокуса?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
        Приборы.отметить("фокус: отдан")
        super.onDestroy()
    }

    private fun запроситьФокус() {
        val запрос = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { изменение -> отметитьФокус(изменение) }
            .build()
        запросФокуса = запрос
        // Ответ на запрос (1 — выдан) записывается теми же словами, что и изменения фокуса.
        отметитьФокус(getSystemService(AudioManager::class.java).requestAudioFocus(запрос))
        Приборы.отметитьГромкости(this)
    }

    private fun отметитьФокус(код: Int) {
        Приборы.фокус = Приборы.имяФокуса(код)
        Приборы.отметить("фокус: ${Приборы.фокус}")
    }

    private fun обновить() {
        // The flag stops an engine callback that arrives after onDestroy from posting the
        // notification again.
        if (работает) getSystemService(NotificationManager::class.java).notify(НОМЕР, уведомление())
    }

    /**
     * Each button gets its own request code (1, 2 or 3) and an immutable PendingIntent that
     * delivers its action to onStartCommand.
     */
    private fun действие(что: String, номер: Int): PendingIntent = PendingIntent.getService(
        this, номер, Intent(this, VoiceService::class.java).setAction(что), PendingIntent.FLAG_IMMUTABLE
    )

    private fun уведомление(): Notification {
        // Labels follow state: with the microphone on, the first button shows the mute label and
        // the crossed microphone icon. Tapping it toggles the engine, whose state callback then
        // redraws this notification through обновить.
        val микрофон = GolosDvizhok.микрофонВключён()
        val глух = GolosDvizhok.слухВыключен
        val открыть = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // setOnlyAlertOnce lets each refresh replace the notification silently rather than
        // alerting again.
        return NotificationCompat.Builder(this, КАНАЛ)
            .setSmallIcon(R.drawable.ic_voice)
            .setContentTitle(getString(R.string.in_voice))
            .setContentText(getString(if (микрофон) R.string.mic_on else R.string.mic_off))
            .setContentIntent(открыть)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                if (микрофон) R.drawable.ic_bubble_mic_off else R.drawable.ic_bubble_mic,
                getString(if (микрофон) R.string.mute else R.string.unmute), действие(МИКРОФОН, 1)
            )
            .addAction(
                if (глух) R.drawable.ic_bubble_headset else R.drawable.ic_bubble_headset_off,
                getString(if (глух) R.string.undeafen else R.string.deafen), действие(СЛУХ, 2)
            )
            .addAction(R.drawable.ic_bubble_leave, getString(R.string.leave), действие(ВЫЙТИ, 3))
            .build()
    }

    companion object {
        private const val КАНАЛ = "voice_channel"
        /**
         * startForeground and обновить share this fixed id, so every update replaces the
         * foreground notification; the tests look it up as id 7.
         */
        private const val НОМЕР = 7
        private const val МИКРОФОН = "com.brasatra.app.МИКРОФОН"
        private const val СЛУХ = "com.brasatra.app.СЛУХ"
        private const val ВЫЙТИ = "com.brasatra.app.ВЫЙТИ"

        @Volatile
        private var работает = false

        /** Идёт ли служба. */
        fun состояние(): Boolean = работает
    }
}
