/*
 * Opens MainActivity under Robolectric as a manual launch that asserts nothing, so it passes
 * whenever the activity starts and the outcome is read from the printed lines.
 */
package com.brasatra.app

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Пример запуска (README): Robolectric в роли Android открывает MainActivity — на адресе из
 * -Dадрес=… или без него — и печатает, что на экране. Не входит в обычный прогон тестов.
 */
@RunWith(RobolectricTestRunner::class)
class ZapuskPrimer {
    @Test
    fun запустить() {
        val адрес = System.getProperty("адрес")
        // A missing or blank property leaves the intent without data; any other text goes through
        // Uri.parse as given, unchecked.
        val интент = Intent(Intent.ACTION_VIEW).apply { if (!адрес.isNullOrBlank()) data = Uri.parse(адрес) }
        val активность = Robolectric.buildActivity(MainActivity::class.java, интент).setup().get()
        val страница = MainActivityTest.страница(активность)
        println("На экране: ${страница.lastLoadedUrl}")
        println("Мост страницы: window.${Most.ИМЯ} (${страница.getJavascriptInterface(Most.ИМЯ)?.javaClass?.simpleName})")
    }
}
