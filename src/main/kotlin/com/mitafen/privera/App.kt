package com.mitafen.privera

import androidx.compose.runtime.Composable
import com.mitafen.privera.di.appModules
import org.koin.compose.KoinApplication

/**
 * Корень приложения: поднимает Koin с модулями приложения и показывает навигацию.
 * The startup route of the navigation graph is the splash screen.
 */
@Composable
fun App() {
    KoinApplication(
        application = { modules(appModules()) },
    ) {
        `lambda-424293433`()
    }
}
