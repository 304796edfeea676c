/*
 * Downloads an image from an address and wraps it as an IconCompat, keeping each success in an
 * in-memory map for the life of the process.
 */
package com.brasatra.app

import android.graphics.BitmapFactory
import androidx.core.graphics.drawable.IconCompat
import java.net.HttpURLConnection
import java.net.URL

/**
 * Картинки людей и мест для пушей. Скачанное запоминается по адресу: один пуш
 * спрашивает одну и ту же картинку дважды.
 */
object Litsa {
    private val запомненные = HashMap<String, IconCompat>()

    /** null для пустого адреса и при любой ошибке скачивания или разбора. */
    fun взять(адрес: String): IconCompat? {
        if (адрес.isBlank()) return null
        // A cached address returns at once, with no network request.
        запомненные[адрес]?.let { return it }
        val картинка = runCatching {
            val связь = URL(адрес).openConnection() as HttpURLConnection
            связь.connectTimeout = 3000
            связь.readTimeout = 3000
            try {
                связь.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                связь.disconnect()
            }
        }.getOrNull() ?: return null
        val икона = IconCompat.createWithBitmap(картинка)
        запомненные[адрес] = икона
        return икона
    }
}
