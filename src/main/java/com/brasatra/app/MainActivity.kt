/*
 * Hosts the site in a single WebView and connects the voice engine's callbacks to the page and to
 * VoiceService. At start it loads the https address from the launching intent, or the configured
 * site address when there is none. onResume and onPause keep the shared наЭкране flag in step with
 * visibility, and every resume clears chat notifications.
 */
package com.brasatra.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.brasatra.app.golos.GolosDvizhok

/**
 * Оболочка сайта: WebView со страницей сайта и мостом [Most] к голосу и диагностике.
 * Адрес из пуша или ярлыка приходит как data интента.
 */
class MainActivity : Activity() {
    private lateinit var страница: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        страница = WebView(this)
        страница.settings.javaScriptEnabled = true
        страница.settings.domStorageEnabled = true
        страница.addJavascriptInterface(Most(this), Most.ИМЯ)
        setContentView(страница)

        GolosDvizhok.готов(this)
        GolosDvizhok.слушатель = { событие ->
            страница.post {
                страница.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('голос', {detail: $событие}))", null
                )
            }
        }
        // Only the application context is captured, so the engine's callback does not hold this
        // activity when it starts or stops the service.
        val приложение = applicationContext
        GolosDvizhok.наИзменение = { идёт ->
            val служба = Intent(приложение, VoiceService::class.java)
            if (идёт) ContextCompat.startForegroundService(приложение, служба)
            else приложение.stopService(служба)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // An intent without https data, such as a plain launcher start, falls back to Сайт.адрес.
        страница.loadUrl(адресИз(intent) ?: Сайт.адрес(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent see the new one.
        setIntent(intent)
        адресИз(intent)?.let { страница.loadUrl(it) }
    }

    /** Адрес из data интента, только https. */
    private fun адресИз(интент: Intent?): String? =
        интент?.data?.takeIf { it.scheme == "https" }?.toString()

    override fun onResume() {
        super.onResume()
        наЭкране = true
        PushService.убратьЧатовые(this)
    }

    override fun onPause() {
        // The flag is cleared before super.onPause runs.
        наЭкране = false
        super.onPause()
    }

    companion object {
        /** Приложение на экране: пуши тогда не показываются. */
        @Volatile
        var наЭкране = false
    }
}
