/*
 * Shows a branded splash or, while the state carries an error, that error with a retry button, and
 * calls onReady once the store reports ready. The screen collects the store state, dispatches
 * Start on entering composition, and waits out the rest of SplashDuration before handing off. The
 * mark fades in over 200 ms.
 */
package com.mitafen.privera.feature.startup.presentation

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.PriveraMark
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * Экран первого запуска: бренд-заставка, пока готовится локальный
 * справочник. UI подписывается на [store], шлёт
 * [StartupContract.Intent.Start] при первом показе, при ошибке — Retry.
 */
// Заставка держится не меньше 1.2 с.
// Отсчёт стартует при показе заставки, а не при успешной инициализации.
// TimeSource — монотоник: на него не действует смена времени системных часов.
private val SplashDuration = 1200.milliseconds

/**
 * Control points (0.2, 0) and (0, 1) make the fade start fast and settle slowly.
 */
private val EmphasizedDecelerate = CubicBezierEasing(0.2f, 0f, 0f, 1f)

@Composable
fun StartupScreen(
    store: StartupStore,
    onReady: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes are picked up on
    // return.
    val state by store.state.collectAsStateWithLifecycle()
    // remember keeps one mark across recompositions, so elapsed time counts from the first
    // composition.
    val openedAt = remember { TimeSource.Monotonic.markNow() }

    // The Unit key runs this once per entry into composition; recompositions do not dispatch Start
    // again.
    LaunchedEffect(Unit) { store.dispatch(StartupContract.Intent.Start) }
    // Keyed on ready: if ready turns false during the wait, this coroutine is cancelled and
    // onReady is not called.
    LaunchedEffect(state.ready) {
        if (state.ready) {
            // Ready after 400 ms leaves 800 ms to wait; ready after 1500 ms leaves a negative
            // value and no wait.
            val remaining = SplashDuration - openedAt.elapsedNow()
            if (remaining > Duration.ZERO) delay(remaining)
            onReady()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The local val lets the compiler smart-cast the error to a non-null String for Text
        // below.
        val error = state.error
        if (error == null) {
            SplashMark()
            Text("Скрижаль", style = MaterialTheme.typography.headlineMedium)
            SectionLabel(
                "Готовим справочник",
                modifier = Modifier.padding(top = PriveraTheme.spacing.s),
            )
            CircularProgressIndicator(
                modifier = Modifier.padding(top = PriveraTheme.spacing.xxl),
                color = MaterialTheme.colorScheme.primary,
                trackColor = PriveraTheme.colors.well,
            )
        } else {
            Text(
                text = error,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(all = PriveraTheme.spacing.gutter),
            )
            Button(onClick = { store.dispatch(StartupContract.Intent.Retry) }) {
                Text("Повторить")
            }
        }
    }
}

// Анимация только входа: плавное появление знака на заставке.
@Composable
private fun SplashMark() {
    // Starting at false makes the first frame draw the mark fully transparent.
    var shown by remember { mutableStateOf(false) }
    // Flipping to true after the first composition gives animateFloatAsState a 0 to 1 change to
    // animate; starting at true would show the mark with no fade.
    LaunchedEffect(Unit) { shown = true }
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 200, easing = EmphasizedDecelerate),
        label = "splashMark",
    )
    // The mark is decorative, so it has no content description; the title text follows it.
    Icon(
        imageVector = PriveraMark,
        contentDescription = null,
        modifier = Modifier
            .padding(bottom = 16.dp)
            .size(88.dp)
            .alpha(alpha),
        tint = MaterialTheme.colorScheme.primary,
    )
}
