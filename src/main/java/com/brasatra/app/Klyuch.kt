/*
 * Stores the push token as one string in the private preferences file and reads it back; взять
 * returns null until сохранить has stored a token at least once.
 */
package com.brasatra.app

import android.content.Context

/** Пуш-ключ Firebase: хранится в настройках, странице отдаётся через JavaScript-интерфейс. */
object Ключ {
    private const val ФАЙЛ = "настройки"
    private const val ИМЯ = "пуш_ключ"

    fun сохранить(контекст: Context, токен: String) {
        контекст.getSharedPreferences(ФАЙЛ, Context.MODE_PRIVATE).edit().putString(ИМЯ, токен).apply()
    }

    fun взять(контекст: Context): String? =
        контекст.getSharedPreferences(ФАЙЛ, Context.MODE_PRIVATE).getString(ИМЯ, null)
}
