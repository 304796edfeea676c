/*
 * Collects audio diagnostics. Other code calls отметить to log timestamped events, and снимок
 * gathers version, power, focus, audio routing, recordings, service state and the log into one
 * JSON string for the page. The event deque is guarded by the object's monitor, because both
 * writer and reader are @Synchronized. фокус is a volatile string that VoiceService updates. Every
 * read that could throw is wrapped, so one failing source only drops or degrades its own field.
 */
package com.brasatra.app

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.PowerManager
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Встроенная диагностика звука: короткий журнал событий (не больше 30 последних)
 * и снимок текущего состояния аудио в виде JSON.
 */
object Приборы {
    /**
     * Each pair holds wall-clock milliseconds and the event text, oldest first.
     */
    private val события = ArrayDeque<Pair<Long, String>>()

    @Volatile
    var фокус = "не просили"

    /**
     * Shares the object lock with журнал, so the log is never read while it is being changed.
     */
    @Synchronized
    fun отметить(событие: String) {
        события.addLast(System.currentTimeMillis() to событие)
        // Keeps only the 30 newest events; the oldest is dropped first, so the log never grows
        // past 30.
        while (события.size > 30) события.removeFirst()
    }

    /** Журнал событий; время каждого — в секундах относительно [теперь]. */
    @Synchronized
    private fun журнал(теперь: Long): JSONArray {
        val массив = JSONArray()
        события.forEach { (время, текст) ->
            массив.put(String.format(Locale.ROOT, "%.1f %s", (время - теперь) / 1000.0, текст))
        }
        return массив
    }

    /**
     * Unlisted codes are shown by number; for example, 0 becomes "код 0".
     */
    fun имяФокуса(изменение: Int): String = when (изменение) {
        AudioManager.AUDIOFOCUS_GAIN -> "получен"
        AudioManager.AUDIOFOCUS_LOSS -> "отнят насовсем"
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "отнят на время"
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "приглушён"
        else -> "код $изменение"
    }

    fun описатьЗаписи(записи: List<AudioRecordingConfiguration>): JSONArray {
        val массив = JSONArray()
        for (запись in записи) {
            val объект = JSONObject()
            // The source is stored as its raw integer constant, not as a name.
            объект.put("источник", запись.clientAudioSource)
            // isClientSilenced exists only from API 29. On older devices the key is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                объект.put("заглушена", запись.isClientSilenced)
            }
            массив.put(объект)
        }
        return массив
    }

    fun описатьЗвук(контекст: Context): String {
        // Returns text instead of throwing, so the snapshot field still gets a value.
        val audioManager = контекст.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return "нет менеджера звука"
        // communicationDevice exists only from API 31. Older devices get "связь —", and a failed
        // read gets "связь ?".
        val связь = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                audioManager.communicationDevice?.type ?: "нет"
            }.fold({ "связь $it" }, { "связь ?" })
        } else "связь —"
        // A failed read becomes "sco ?" instead of stopping the whole description.
        val sco = runCatching {
            if (audioManager.isBluetoothScoOn) "sco вкл" else "sco выкл"
        }.getOrDefault("sco ?")
        // The parts are joined with commas, for example "режим 3, связь 7, sco выкл, музыка 5/15,
        // звонок 4/5".
        return listOf(
            "режим ${audioManager.mode}",
            связь,
            sco,
            описатьЗвукГромкость(audioManager, AudioManager.STREAM_MUSIC, "музыка"),
            описатьЗвукГромкость(audioManager, AudioManager.STREAM_VOICE_CALL, "звонок"),
        ).joinToString(", ")
    }

    /**
     * A failure in either volume getter affects only this stream's part, which becomes "метка ?".
     */
    private fun описатьЗвукГромкость(audioManager: AudioManager, stream: Int, метка: String): String =
        runCatching {
            "$метка ${audioManager.getStreamVolume(stream)}/" +
                audioManager.getStreamMaxVolume(stream)
        }.getOrDefault("$метка ?")

    /** Заносит в журнал текущее состояние звука. */
    fun отметитьГромкости(контекст: Context) {
        отметить("звук: ${описатьЗвук(контекст)}")
    }

    /** Полный снимок диагностики в виде JSON-строки; поля, чтение которых упало, пропускаются. */
    fun снимок(контекст: Context): String {
        val снимок = JSONObject()
        // Read once so every log entry is measured against the same instant.
        val теперь = System.currentTimeMillis()

        fun поле(ключ: String, значение: () -> Any?) {
            // A read that throws leaves its key out of the snapshot. Null is stored as
            // JSONObject.NULL so the key still appears.
            runCatching { снимок.put(ключ, значение() ?: JSONObject.NULL) }
        }

        поле("версия") { BuildConfig.VERSION_NAME }
        поле("код") { BuildConfig.VERSION_CODE }
        val менеджерПитания = контекст.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // With no PowerManager the lambda yields null, which is stored as JSONObject.NULL.
        поле("экономия") { менеджерПитания?.isPowerSaveMode }
        поле("безОграниченийБатареи") {
            менеджерПитания?.isIgnoringBatteryOptimizations(контекст.packageName)
        }
        val audioManager = контекст.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        поле("фокус") { фокус }
        поле("звук") { описатьЗвук(контекст) }
        поле("запись") {
            // With no AudioManager the key is present with a NULL value, not missing.
            audioManager?.activeRecordingConfigurations?.let { описатьЗаписи(it) }
        }
        поле("служба") { VoiceService.состояние() }
        // The journal is rendered last, against the теперь read at the start of снимок.
        поле("события") { журнал(теперь) }
        return снимок.toString()
    }
}
