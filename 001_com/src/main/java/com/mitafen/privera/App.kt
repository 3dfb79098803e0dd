package com.mitafen.privera

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import cafe.adriel.voyager.navigator.Navigator
import com.mitafen.privera.di.appModules
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject

/**
 * Корень приложения: поднимает Koin с модулями приложения и показывает навигацию.
 */
@Composable
fun App() {
    KoinApplication(
        application = { modules(appModules()) },
    ) {
        // Анимированный splash‑оверлей поверх навигации. Скрывается, когда главный
        // экран сигналит о готовности, и анимация доиграла.
        val preloadRepo = koinInject<PreloadRepository>()
        val mainReady by MainScreenReady.ready.collectAsState()
        var animatedGone by remember { mutableStateOf(false) }
        // The target stays at 0 once animatedGone is set, so a later drop of mainReady cannot
        // bring the overlay back. The listener removes the overlay only after the 350 ms fade
        // ends.
        val overlayFade by animateFloatAsState(
            targetValue = if (mainReady || animatedGone) 0f else 1f,
            animationSpec = tween(durationMillis = 350),
            finishedListener = { if (mainReady || animatedGone) animatedGone = true },
            label = "splash-overlay-fade",
        )
        Box(modifier = Modifier.fillMaxSize()) {
            // Composed first so the overlay draws on top, while the main screen still builds
            // underneath and can signal readiness.
            Navigator(MainScreen())
            if (!animatedGone) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = overlayFade },
                ) {
                    // onTimeout removes the overlay at once, skipping the fade.
                    SplashScreen(
                        state = preloadRepo.state,
                        staticMode = false,
                        onTimeout = { animatedGone = true },
                    )
                }
            }
        }
    }
}
