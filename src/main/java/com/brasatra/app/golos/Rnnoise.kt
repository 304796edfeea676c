/*
 * Loads the RNNoise native library once and forwards calls to its JNI functions; загрузить must
 * succeed before создать, whose handle then goes to обработать and finally to разрушить.
 */
package com.brasatra.app.golos

import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

/** Оболочка над нативной библиотекой RNNoise (`libskylorernnoise.so`). */
object Rnnoise {
    /** Длина кадра RNNoise — 10 мс при 48 кГц. */
    const val КАДР = 480

    /**
     * Set only after a successful load, so a failed load is tried again on the next call.
     */
    private var загружена = false

    fun загрузить(): Boolean {
        if (загружена) return true
        return try {
            System.loadLibrary("skylorernnoise")
            загружена = true
            true
        } catch (e: UnsatisfiedLinkError) {
            // A missing or incompatible library yields false instead of throwing.
            false
        }
    }

    fun создать(): Long = nativeCreate()
    fun разрушить(ручка: Long) = nativeDestroy(ручка)

    /** Шумодав над буфером LiveKit. Возвращает вероятность речи или <0. */
    fun обработать(ручка: Long, буфер: ByteBuffer, отсчётов: Int): Float =
        nativeProcess(ручка, буфер, отсчётов)

    @JvmStatic private external fun nativeCreate(): Long
    @JvmStatic private external fun nativeDestroy(handle: Long)
    @JvmStatic private external fun nativeFrameSize(): Int
    @JvmStatic private external fun nativeProcess(handle: Long, buffer: ByteBuffer, count: Int): Float
}
