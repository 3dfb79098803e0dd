/*
 * Private helpers for the article screen: a debounced external-link opener that saves the scroll
 * position to the store before leaving, plus composables for the back button, calculator icon and
 * favorite star. The opener keeps its debounce memory and desktop revision counter in caller-owned
 * MutableState.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavController
import com.mitafen.privera.core.appconfig.AppConfig
import com.mitafen.privera.core.appconfig.AppPlatform
import com.mitafen.privera.core.appconfig.currentPlatform
import com.mitafen.privera.core.appconfig.openSafely
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.icons.CalculateIcon
import com.mitafen.privera.icons.StarFilledIcon
import com.mitafen.privera.icons.StarOutlineIcon

// 1-секундное окно дедупликации повторного открытия той же ссылки.
private const val EXTERNAL_LINK_DEBOUNCE_MS = 1_000L

// Открытие внешней ссылки с сохранением позиции скролла: запоминаем scrollY в стор
// СИНХРОННО, затем открываем ссылку.
//
// Двойной вызов в 1 с по той же ссылке игнорируется — см.
// lastExternal/EXTERNAL_LINK_DEBOUNCE_MS. Дедупликация выполняется ПЕРЕД dispatch.
private fun openExternal(
    store: ArticleStore,
    uriHandler: UriHandler,
    lastExternal: MutableState<Pair<String, Long>>,
    externalRevision: MutableState<Int>,
    key: String,
    scrollY: Int,
    url: String,
    onOpened: (Boolean) -> Unit = { },
) {
    val now = nowMillis()
    // Example: the same key at t=5000 then t=5900 gives 900 ≤ 1000, so the call returns early; at
    // t=6001 it proceeds. A different key always passes.
    if (lastExternal.value.first == key && now - lastExternal.value.second <= EXTERNAL_LINK_DEBOUNCE_MS) return
    // The time is stored before opening, so even a failed open blocks retrying that key within the
    // window.
    lastExternal.value = key to now
    store.dispatch(ArticleContract.Intent.RememberScroll(scrollY))
    // onOpened gets openSafely's Boolean result; the default callback ignores it.
    onOpened(openSafely(uriHandler, url))
    // На десктопе поднимаем ревизию внешних переходов.
    if (currentPlatform == AppPlatform.Desktop) externalRevision.value += 1
}

@Composable
private fun ArticleBackButton(navController: NavController) {
    // popBackStack's Boolean result is discarded.
    BackButton(onClick = { navController.popBackStack() })
}

@Composable
private fun ArticleCalculatorIcon(calculatorOpen: MutableState<Boolean>) {
    // Only the accessibility description follows calculatorOpen; the glyph never changes.
    Icon(
        CalculateIcon,
        contentDescription = if (calculatorOpen.value) {
            "Закрыть расчёт"
        } else {
            "Посчитать по формуле"
        },
    )
}

@Composable
private fun ArticleFavoriteIcon(
    subject: SubjectColors,
    ink: Color,
    state: ArticleContract.State,
) {
    // When favorited: filled star in the subject's content color; otherwise an outline star in
    // ink.
    Icon(
        imageVector = if (state.favorite) StarFilledIcon else StarOutlineIcon,
        contentDescription = if (state.favorite) "В избранном" else "В избранное",
        tint = if (state.favorite) subject.content else ink,
    )
}
