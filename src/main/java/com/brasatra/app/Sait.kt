/*
 * Resolves the site address from the shared preferences file and falls back to the build-time
 * address when no override is stored; задать writes or removes that override.
 */
package com.brasatra.app

import android.content.Context

/** Адрес сайта: из настройки «сайт», а без неё — BuildConfig.SITE_URL. */
object Сайт {
    private const val ФАЙЛ = "настройки"
    private const val ИМЯ = "сайт"

    fun адрес(контекст: Context): String =
        контекст.getSharedPreferences(ФАЙЛ, Context.MODE_PRIVATE).getString(ИМЯ, null)
            ?: BuildConfig.SITE_URL

    /** null снимает настройку, и адресом снова становится BuildConfig.SITE_URL. */
    fun задать(контекст: Context, адрес: String?) {
        val правка = контекст.getSharedPreferences(ФАЙЛ, Context.MODE_PRIVATE).edit()
        if (адрес == null) правка.remove(ИМЯ) else правка.putString(ИМЯ, адрес)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an immediate адрес call already sees the new value.
        правка.apply()
    }
}
