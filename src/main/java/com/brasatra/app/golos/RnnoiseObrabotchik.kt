package com.brasatra.app.golos

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

/**
 * Процессор обработки кадров LiveKit, прогоняющий звук через RNNoise и
 * запоминающий последнюю вероятность речи.
 */
class RnnoiseObrabotchik : AudioProcessorInterface {
    @Volatile var включён = false
    @Volatile var речь = 0f          // последняя вероятность речи
        private set
    val обработано = AtomicLong()
    val пропущено = AtomicLong()     // кадры, не подошедшие RNNoise

    private var ручка = 0L
    private var частота = 0

    override fun isEnabled(): Boolean = включён
    override fun getName(): String = "rnnoise"

    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        частота = sampleRateHz
        // The handle is made only once. If the library fails to load it stays 0, and frames pass
        // through unprocessed.
        if (ручка == 0L && Rnnoise.загрузить()) ручка = Rnnoise.создать()
    }

    override fun resetAudioProcessing(newRate: Int) {
        // Only the rate is updated. At any rate other than 48 kHz, frames are counted as skipped.
        частота = newRate
    }

    @Synchronized
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        if (!включён || ручка == 0L) return
        // RNNoise обрабатывает только 48 кГц кадрами, кратными 480 отсчётам;
        // иначе кадр идёт дальше без обработки.
        if (частота != 48_000 || numFrames <= 0 || numFrames % Rnnoise.КАДР != 0) {
            пропущено.incrementAndGet()
            return
        }
        val вероятность = Rnnoise.обработать(ручка, buffer, numFrames)
        // A negative result leaves речь and обработано unchanged.
        if (вероятность >= 0f) {
            речь = вероятность
            обработано.incrementAndGet()
        }
    }

    @Synchronized
    fun освободить() {
        val старая = ручка
        // Zeroed before destroying, so later frames return early and a repeated call does nothing.
        ручка = 0L
        if (старая != 0L) Rnnoise.разрушить(старая)
    }
}
