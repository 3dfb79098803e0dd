/*
 * Loads an article through the store and shows it in a scaffold with a top bar and a body. The
 * store state, app config and theme feed one effect that renders the article into a document
 * string. That string is held with other remembered UI state: the loading flag, the calculator and
 * report panel toggles, and external-document tracking. All of it is handed to HeaderRow and
 * ArticleBody, which read and change it. The header row also carries the tool buttons, the formula
 * calculator toggle, the favourite star and the quiz button; document links open other articles,
 * the quiz, labs and the error report.
 * Private helpers below: the report panel, the debounced external-link opener and the icons.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.appconfig.AppConfig
import com.mitafen.privera.core.appconfig.AppConfigSource
import com.mitafen.privera.core.appconfig.AppPlatform
import com.mitafen.privera.core.appconfig.currentPlatform
import com.mitafen.privera.core.appconfig.openSafely
import com.mitafen.privera.core.appconfig.withUtm
import com.mitafen.privera.core.cards.CARD_DECKS
import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.model.Article
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.feature.analysis.ANALYSIS_ARTICLES
import com.mitafen.privera.feature.article.domain.ArticleAssets
import com.mitafen.privera.feature.article.domain.ArticleReport
import com.mitafen.privera.feature.calculator.presentation.CalculatorPanel
import com.mitafen.privera.feature.circuit.CIRCUIT_ARTICLES
import com.mitafen.privera.feature.column.COLUMN_ARTICLES
import com.mitafen.privera.feature.credit.CREDIT_ARTICLES
import com.mitafen.privera.feature.divisors.DIVISORS_ARTICLES
import com.mitafen.privera.feature.fano.FANO_ARTICLES
import com.mitafen.privera.feature.fractions.FRACTIONS_ARTICLES
import com.mitafen.privera.feature.fractions.FractionsMode
import com.mitafen.privera.feature.infovolume.INFO_VOLUME_ARTICLES
import com.mitafen.privera.feature.intervals.INTERVAL_ARTICLES
import com.mitafen.privera.feature.ionic.IONIC_ARTICLES
import com.mitafen.privera.feature.lens.LENS_ARTICLES
import com.mitafen.privera.feature.linsys.SYSTEM_ARTICLES
import com.mitafen.privera.feature.molar.MOLAR_ARTICLES
import com.mitafen.privera.feature.periodic.PERIODIC_ARTICLES
import com.mitafen.privera.feature.progression.PROGRESSION_ARTICLES
import com.mitafen.privera.feature.protein.PROTEIN_ARTICLES
import com.mitafen.privera.feature.punnett.PUNNETT_ARTICLES
import com.mitafen.privera.feature.quadratic.QUADRATIC_ARTICLES
import com.mitafen.privera.feature.radix.RADIX_ARTICLES
import com.mitafen.privera.feature.reaction.REACTION_ARTICLES
import com.mitafen.privera.feature.redox.REDOX_ARTICLES
import com.mitafen.privera.feature.solubility.SOLUBILITY_ARTICLES
import com.mitafen.privera.feature.stats.STATS_ARTICLES
import com.mitafen.privera.feature.subnet.SUBNET_ARTICLES
import com.mitafen.privera.feature.triangle.TRIANGLE_ARTICLES
import com.mitafen.privera.feature.trig.TRIG_ARTICLES
import com.mitafen.privera.feature.truth.TRUTH_ARTICLES
import com.mitafen.privera.feature.units.UNITS_ARTICLES
import com.mitafen.privera.icons.CalculateIcon
import com.mitafen.privera.icons.StarFilledIcon
import com.mitafen.privera.icons.StarOutlineIcon
import com.mitafen.privera.icons.analysisIcon
import com.mitafen.privera.icons.balanceIcon
import com.mitafen.privera.icons.calculatorIcon
import com.mitafen.privera.icons.circuitIcon
import com.mitafen.privera.icons.columnIcon
import com.mitafen.privera.icons.creditIcon
import com.mitafen.privera.icons.divisorsIcon
import com.mitafen.privera.icons.fanoIcon
import com.mitafen.privera.icons.fractionsIcon
import com.mitafen.privera.icons.infoVolumeIcon
import com.mitafen.privera.icons.intervalsIcon
import com.mitafen.privera.icons.lensIcon
import com.mitafen.privera.icons.molarIcon
import com.mitafen.privera.icons.periodicIcon
import com.mitafen.privera.icons.progressionIcon
import com.mitafen.privera.icons.proteinIcon
import com.mitafen.privera.icons.punnettIcon
import com.mitafen.privera.icons.quadraticIcon
import com.mitafen.privera.icons.reactionIcon
import com.mitafen.privera.icons.repeatIcon
import com.mitafen.privera.icons.solubilityIcon
import com.mitafen.privera.icons.statsIcon
import com.mitafen.privera.icons.subnetIcon
import com.mitafen.privera.icons.swapIcon
import com.mitafen.privera.icons.systemIcon
import com.mitafen.privera.icons.triangleIcon
import com.mitafen.privera.icons.trigIcon
import com.mitafen.privera.icons.truthIcon
import com.mitafen.privera.icons.unitsIcon
import com.mitafen.privera.navigation.AnalysisRoute
import com.mitafen.privera.navigation.ArticleRoute
import com.mitafen.privera.navigation.CardsRoute
import com.mitafen.privera.navigation.CircuitRoute
import com.mitafen.privera.navigation.ColumnRoute
import com.mitafen.privera.navigation.CreditRoute
import com.mitafen.privera.navigation.DivisorsRoute
import com.mitafen.privera.navigation.FanoRoute
import com.mitafen.privera.navigation.FractionsRoute
import com.mitafen.privera.navigation.InfoVolumeRoute
import com.mitafen.privera.navigation.IntervalsRoute
import com.mitafen.privera.navigation.IonicRoute
import com.mitafen.privera.navigation.LensRoute
import com.mitafen.privera.navigation.MolarRoute
import com.mitafen.privera.navigation.PeriodicRoute
import com.mitafen.privera.navigation.ProgressionRoute
import com.mitafen.privera.navigation.ProteinRoute
import com.mitafen.privera.navigation.PunnettRoute
import com.mitafen.privera.navigation.QuadraticRoute
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.RadixRoute
import com.mitafen.privera.navigation.ReactionRoute
import com.mitafen.privera.navigation.RedoxRoute
import com.mitafen.privera.navigation.SolubilityRoute
import com.mitafen.privera.navigation.StatsRoute
import com.mitafen.privera.navigation.SubnetRoute
import com.mitafen.privera.navigation.SystemRoute
import com.mitafen.privera.navigation.TriangleRoute
import com.mitafen.privera.navigation.TrigRoute
import com.mitafen.privera.navigation.TruthRoute
import com.mitafen.privera.navigation.UnitsRoute
import kotlinx.coroutines.flow.distinctUntilChanged
import org.koin.compose.koinInject

/**
 * The Article screen. Loads the article through the [store], renders its document from
 * [ArticleAssets] and the article theme, and lays out the scaffold with its top bar and body.
 */
@Composable
fun ArticleScreen(
    store: ArticleStore,
    navController: NavController,
) {
    // The State object itself is kept so the top bar and body can read the store state directly,
    // while the delegate on the next line serves reads here.
    val storeState = store.state.collectAsStateWithLifecycle()
    val state by storeState
    val assets = koinInject<ArticleAssets>()
    // The config is collected with lifecycle awareness, so a new config recomposes this screen and
    // updates labsBase and reportEmail.
    val appConfig by koinInject<AppConfigSource>().config.collectAsStateWithLifecycle()
    val labsBase = appConfig.labsBase
    // The report address, supplied by app-config.
    val reportEmail = appConfig.reportEmail
    val uriHandler = LocalUriHandler.current
    // The last external document delivered, and a revision counter that keys the document
    // effect below, so bumping it rebuilds the document.
    val lastExternal = remember { mutableStateOf("" to 0L) }
    val externalRevision = remember { mutableStateOf(0) }
    val colors = MaterialTheme.colorScheme
    // Stays null until the render effect below first delivers a document.
    val document = remember { mutableStateOf<String?>(null) }
    // Starts true; ArticleBody clears it when its body view reports that rendering has finished.
    val bodyLoading = remember { mutableStateOf(true) }
    val calculatorOpen = remember { mutableStateOf(false) }
    val reportPanelOpen = remember { mutableStateOf(false) }

    // Load the article once on entry.
    LaunchedEffect(Unit) { store.dispatch(ArticleContract.Intent.Load) }

    // The document is rendered from the domain layer and rebuilds when the theme changes.
    val theme = rememberArticleTheme()

    // Rebuild the document on every distinct article/quiz pair the store publishes once loading
    // has finished.
    LaunchedEffect(theme, labsBase != null, reportEmail != null, externalRevision.value) {
        // On each restart this collects afresh from the current state, so the document re-renders
        // even for an unchanged article. Within one run, distinctUntilChanged compares by equality,
        // so state changes that leave the pair equal cause no re-render. The keys hold only whether
        // labsBase and reportEmail are null, so a change from one non-null value to another does
        // not restart this effect.
        ArticleQuizPairFlow(NotLoadingStateFlow(store.state))
            .distinctUntilChanged()
            .collect(ArticleDocumentCollector(reportEmail, assets, theme, store, labsBase, externalRevision, document))
    }

    val s = PriveraTheme.colors
    // Without a loaded article, the subject is looked up with an empty slug.
    val subject = s.subject(state.article?.subjectSlug ?: "")
    // The place shown in the bar.
    val place = rememberArticlePlace(state.article)

    val ink = colors.onBackground
    // The article chrome follows the app theme's background.
    val barColor = colors.background

    // The scaffold's padding goes to the body so its content is laid out clear of the top bar.
    Scaffold(
        topBar = {
            HeaderRow(place, subject, calculatorOpen, storeState, navController, ink, store)
        },
        containerColor = barColor,
    ) { padding ->
        ArticleBody(reportEmail, store, navController, labsBase, uriHandler, storeState, colors, document, lastExternal, externalRevision, reportPanelOpen, bodyLoading, calculatorOpen, padding)
    }
}

/**
 * Экран статьи: тело документа [ArticleBodyView], панель калькулятора
 * [CalculatorPanel] и панель сообщения об ошибке в статье.
 */
@Composable
private fun ArticleBody(
    reportEmail: String?,
    store: ArticleStore,
    navController: NavController,
    labsBase: String?,
    uriHandler: UriHandler,
    storeState: State<ArticleContract.State>,
    colors: ColorScheme,
    documentState: MutableState<String?>,
    lastExternal: MutableState<Pair<String, Long>>,
    externalRevision: MutableState<Int>,
    reportPanelOpenState: MutableState<Boolean>,
    bodyLoadingState: MutableState<Boolean>,
    calculatorOpenState: MutableState<Boolean>,
    padding: PaddingValues,
) {
    val state by storeState
    val document by documentState
    var reportPanelOpen by reportPanelOpenState
    // Starts true so the overlay covers the body until the body view reports through its loading
    // callback that rendering has finished.
    val bodyLoading by bodyLoadingState
    var calculatorOpen by calculatorOpenState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight gives the body whatever height the open panels below leave, so opening a
        // panel shrinks the body rather than pushing panels off screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Local copies of the delegated state allow smart casts to non-null in the
            // branches below.
            val error = state.error
            val html = document
            // An error takes precedence over the document, and it also suppresses the loading
            // overlay further down.
            if (error != null) {
                EmptyNote(
                    "Статья недоступна",
                    error,
                    Modifier.padding(PriveraTheme.spacing.gutter),
                )
            } else if (html != null) {
                ArticleBodyView(
                    html,
                    Modifier.fillMaxSize(),
                    { link: DocumentLink ->
                        onDocumentLink(
                            store, navController, labsBase, reportEmail, uriHandler, lastExternal,
                            externalRevision, storeState, reportPanelOpenState, link,
                        )
                    },
                    { loading: Boolean -> onBodyLoading(bodyLoadingState, loading) },
                    { navController.popBackStack() },
                )
            }
            // Индикатор поверх тела, пока документ не получен или ещё отрисовывается
            if (error == null && (html == null || bodyLoading)) {
                // Declared after the body in the same Box, so it is drawn on top, and the
                // opaque surface background hides a partly rendered body.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
        if (calculatorOpen) {
            CalculatorPanel(
                state.formulas,
                state.article?.subjectSlug ?: "",
                { calculatorOpen = false },
            )
        }
        val email = reportEmail
        val title = state.article?.title
        // The flag alone is not enough: the panel stays hidden until both the report address
        // and the article title are available, even if a mailto tap set the flag earlier.
        if (reportPanelOpen && email != null && title != null) {
            ReportPanel(
                email,
                title,
                { reportPanelOpen = false },
            )
        }
    }
}

@Composable
private fun ReportPanel(
    email: String,
    title: String,
    onClose: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Closing only invokes onClose, so the caller must stop showing the panel.
        Column(Modifier.fillMaxWidth()) {
            ReportPanelContent(PriveraTheme.spacing, email, title, clipboard, onClose)
        }
    }
}

@Composable
private fun ToolButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        ToolButtonContent(icon, description)
    }
}

/**
 * Short "Предмет · Раздел" label built from the catalog titles for the
 * article's subject and section slugs. The section is optional, so the
 * label may hold the subject alone. Yields "" when the article has no
 * subject or the lookup fails.
 */
@Composable
private fun rememberArticlePlace(article: Article?): String {
    val catalog = koinInject<CatalogDao>()
    val subjectSlug = article?.subjectSlug
    val sectionSlug = article?.sectionSlug
    // Keying on the two slugs rather than the Article object means a new Article instance with the
    // same slugs reuses the current label without querying again.
    val place by produceState(
        initialValue = "",
        key1 = subjectSlug,
        key2 = sectionSlug,
    ) {
        // With no subject slug the producer returns early. This leaves the value as it stands: ""
        // on first use, or the previous article's label if the slugs changed from a non-null
        // subject.
        if (subjectSlug == null) return@produceState
        // Any exception from either lookup turns the whole label into "". A section query that
        // fails therefore also drops a subject title that was already found.
        value = runCatching {
            val subject = catalog.subjects().firstOrNull { it.slug == subjectSlug }?.title
            // Sections are queried only when sectionSlug is non-null, and only for this subject.
            val section = sectionSlug?.let { catalog.sections(subjectSlug).firstOrNull { it.slug == sectionSlug }?.title }
            // listOfNotNull drops titles that were not found. For example, subject "Физика" with
            // section "Оптика" gives "Физика · Оптика", the subject alone gives "Физика", and
            // neither gives "".
            listOfNotNull(subject, section).joinToString(" · ")
        }.getOrDefault("")
    }
    return place
}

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
    onOpened: (Boolean) -> Unit = ::openExternalResult,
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
    onOpened(uriHandler.openSafely(url))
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

// Кнопки инструментов и «избранное» в шапке тетради статьи.
@Composable
internal fun RowScope.notebookHeaderActions(
    subject: SubjectColors,
    ink: Color,
    navController: NavController,
    state: State<ArticleContract.State>,
    store: ArticleStore,
    calculatorOpen: MutableState<Boolean>,
) {
    // Калькулятор формул показывается только у статей, где есть формулы.
    if (state.value.formulas.isNotEmpty()) {
        // Flips the flag held by the caller. The same flag drives both colors below, so the button
        // shows the subject's container and content colors while the calculator is open, and is
        // transparent with the ink color while it is closed.
        IconButton(
            onClick = { calculatorOpen.value = !calculatorOpen.value },
            colors =
                IconButtonDefaults.iconButtonColors(
                    containerColor = if (calculatorOpen.value) subject.container else Color.Transparent,
                    contentColor = if (calculatorOpen.value) subject.content else ink,
                ),
        ) {
            // No tint is passed, so the icon takes the content color that IconButton sets from the
            // colors above.
            ArticleCalculatorIcon(calculatorOpen)
        }
    }
    // None of these membership checks are chained with else, so an article listed in several
    // feature collections gets one button per collection. While no article is loaded, the id is
    // null, and a null id matches only a collection that itself contains null.
    if (state.value.article?.id in QUADRATIC_ARTICLES) {
        // Membership-only features navigate to an argument-free route, so the tool is not told
        // which article opened it.
        ToolButton(
            icon = quadraticIcon,
            description = "Решить своё уравнение",
            onClick = { navController.navigate(QuadraticRoute) },
        )
    }
    if (state.value.article?.id in INTERVAL_ARTICLES) {
        ToolButton(
            icon = intervalsIcon,
            description = "Решить неравенство методом интервалов",
            onClick = { navController.navigate(IntervalsRoute) },
        )
    }
    // Like the quadratic and interval buttons, this one needs only membership and carries no data
    // to the tool.
    if (state.value.article?.id in TRIANGLE_ARTICLES) {
        ToolButton(
            icon = triangleIcon,
            description = "Решить свой треугольник",
            onClick = { navController.navigate(TriangleRoute) },
        )
    }
    // The flag is computed inside the click lambda, so it reflects the article shown at the moment
    // of the click, not at composition. Example: the id "math.algebra.function-study" navigates to
    // AnalysisRoute(true), and any other id in ANALYSIS_ARTICLES gives AnalysisRoute(false).
    if (state.value.article?.id in ANALYSIS_ARTICLES) {
        ToolButton(
            icon = analysisIcon,
            description = "Исследовать свою функцию",
            onClick = {
                // Маршрут получает флаг: открыт ли инструмент из статьи об исследовании функции.
                val onFunctionTopic = state.value.article?.id == "math.algebra.function-study"
                navController.navigate(AnalysisRoute(onFunctionTopic))
            },
        )
    }
    if (state.value.article?.id in MOLAR_ARTICLES) {
        ToolButton(
            icon = molarIcon,
            description = "Молярная масса своего вещества",
            onClick = { navController.navigate(MolarRoute) },
        )
    }
    // The position of each block sets the button's place in the row. Moving a block reorders the
    // header without changing which buttons show.
    if (state.value.article?.id in PERIODIC_ARTICLES) {
        ToolButton(
            icon = periodicIcon,
            description = "Таблица Менделеева",
            onClick = { navController.navigate(PeriodicRoute) },
        )
    }
    if (state.value.article?.id in REACTION_ARTICLES) {
        ToolButton(
            icon = reactionIcon,
            description = "Расчёт по своему уравнению",
            onClick = { navController.navigate(ReactionRoute) },
        )
    }
    if (state.value.article?.id in REDOX_ARTICLES) {
        ToolButton(
            icon = balanceIcon,
            description = "Электронный баланс своей схемы",
            onClick = { navController.navigate(RedoxRoute) },
        )
    }
    // The swap icon is also used by the radix button further down. If one article triggers both,
    // the two buttons differ only in their descriptions.
    if (state.value.article?.id in IONIC_ARTICLES) {
        ToolButton(
            icon = swapIcon,
            description = "Ионные уравнения своей реакции",
            onClick = { navController.navigate(IonicRoute) },
        )
    }
    // Decks are found by a linear search on articleId. If several decks point to the same article,
    // only the first one in CARD_DECKS gets a button. The title is lowercased to follow the
    // prefix: a deck titled "Степени" gives "Тренажёр: степени". Kotlin's lowercase() uses the
    // invariant locale, which still maps Cyrillic capitals.
    CARD_DECKS.firstOrNull { it.articleId == state.value.article?.id }?.let { deck ->
        ToolButton(
            icon = repeatIcon,
            description = "Тренажёр: ${deck.title.lowercase()}",
            onClick = { navController.navigate(CardsRoute(deck.id)) },
        )
    }
    if (state.value.article?.id in PUNNETT_ARTICLES) {
        ToolButton(
            icon = punnettIcon,
            description = "Решётка на своих генотипах",
            onClick = { navController.navigate(PunnettRoute) },
        )
    }
    // Map-driven features use the article id as the key. A button appears only when the key is
    // present with a non-null value, and that value configures the tool. Here the value's name
    // string goes into FanoRoute, so the route carries text rather than the object.
    FANO_ARTICLES[state.value.article?.id]?.let { charset ->
        ToolButton(
            icon = fanoIcon,
            description = "Проверить свой код",
            onClick = {
                navController.navigate(FanoRoute(charset.name))
            },
        )
    }
    // One preset supplies two route arguments at once, the name of its mode and its spread, so the
    // entry for an article fixes both values the stats tool opens with.
    STATS_ARTICLES[state.value.article?.id]?.let { preset ->
        ToolButton(
            icon = statsIcon,
            description = "Посчитать на своих числах",
            onClick = {
                navController.navigate(
                    StatsRoute(preset.mode.name, preset.spread),
                )
            },
        )
    }
    // The mode travels by name, as for Fano. If these values are enum constants, renaming one
    // changes the string placed in the route.
    PROGRESSION_ARTICLES[state.value.article?.id]?.let { mode ->
        ToolButton(
            icon = progressionIcon,
            description = "Решить на своих числах",
            onClick = {
                navController.navigate(ProgressionRoute(mode.name))
            },
        )
    }
    // The same name-based hand-off applies here. An article absent from CREDIT_ARTICLES gets no
    // credit button at all, rather than a default mode.
    CREDIT_ARTICLES[state.value.article?.id]?.let { mode ->
        ToolButton(
            icon = creditIcon,
            description = "Посчитать свой кредит или вклад",
            onClick = { navController.navigate(CreditRoute(mode.name)) },
        )
    }
    // The protein, truth-table, divisor and solubility buttons that follow are membership-only and
    // open their routes without arguments.
    if (state.value.article?.id in PROTEIN_ARTICLES) {
        ToolButton(
            icon = proteinIcon,
            description = "Решить задачу на своей цепи",
            onClick = { navController.navigate(ProteinRoute) },
        )
    }
    if (state.value.article?.id in TRUTH_ARTICLES) {
        ToolButton(
            icon = truthIcon,
            description = "Таблица истинности своего выражения",
            onClick = { navController.navigate(TruthRoute) },
        )
    }
    if (state.value.article?.id in DIVISORS_ARTICLES) {
        ToolButton(
            icon = divisorsIcon,
            description = "НОД и НОК своих чисел",
            onClick = { navController.navigate(DivisorsRoute) },
        )
    }
    if (state.value.article?.id in SOLUBILITY_ARTICLES) {
        ToolButton(
            icon = solubilityIcon,
            description = "Таблица растворимости",
            onClick = { navController.navigate(SolubilityRoute) },
        )
    }
    // Unlike the neighbouring map features, the mapped value goes into SystemRoute as it is,
    // without calling name.
    SYSTEM_ARTICLES[state.value.article?.id]?.let { methodName ->
        ToolButton(
            icon = systemIcon,
            description = "Решить свою систему",
            onClick = {
                navController.navigate(SystemRoute(methodName))
            },
        )
    }
    if (state.value.article?.id in TRIG_ARTICLES) {
        ToolButton(
            icon = trigIcon,
            description = "Тригонометрическая окружность",
            onClick = { navController.navigate(TrigRoute) },
        )
    }
    // Only FractionsMode.PERCENT gets the percent label, and every other mode falls to the
    // fractions label. The route receives the mode's name either way.
    FRACTIONS_ARTICLES[state.value.article?.id]?.let { mode ->
        // Подпись зависит от темы: дроби это или проценты.
        ToolButton(
            icon = fractionsIcon,
            description =
                if (mode == FractionsMode.PERCENT) "Посчитать свои проценты" else "Посчитать свои дроби",
            onClick = {
                navController.navigate(FractionsRoute(mode.name))
            },
        )
    }
    // The preset's name, not the preset object, is passed to CircuitRoute.
    CIRCUIT_ARTICLES[state.value.article?.id]?.let { preset ->
        ToolButton(
            icon = circuitIcon,
            description = "Рассчитать свою цепь",
            onClick = {
                navController.navigate(CircuitRoute(preset.name))
            },
        )
    }
    // The mapped quantity goes into UnitsRoute directly, with no name conversion.
    UNITS_ARTICLES[state.value.article?.id]?.let { quantity ->
        ToolButton(
            icon = unitsIcon,
            description = "Перевести свои единицы",
            onClick = {
                navController.navigate(
                    UnitsRoute(quantity),
                )
            },
        )
    }
    if (state.value.article?.id in LENS_ARTICLES) {
        ToolButton(
            icon = lensIcon,
            description = "Построить изображение в своей линзе",
            onClick = { navController.navigate(LensRoute) },
        )
    }
    // The mode travels by name, like the stats, progression and credit modes above.
    INFO_VOLUME_ARTICLES[state.value.article?.id]?.let { mode ->
        ToolButton(
            icon = infoVolumeIcon,
            description = "Посчитать объём на своих числах",
            onClick = {
                navController.navigate(InfoVolumeRoute(mode.name))
            },
        )
    }
    // Same pattern: a button only for articles keyed in SUBNET_ARTICLES, with the mode's name
    // passed on.
    SUBNET_ARTICLES[state.value.article?.id]?.let { mode ->
        ToolButton(
            icon = subnetIcon,
            description = "Посчитать свой адрес и маску",
            onClick = {
                navController.navigate(SubnetRoute(mode.name))
            },
        )
    }
    // The map value is destructured, so it must provide component1 and component2, as a Pair does.
    // The two parts reach RadixRoute in the same order they are declared.
    RADIX_ARTICLES[state.value.article?.id]?.let { (from, to) ->
        ToolButton(
            icon = swapIcon,
            description = "Перевести своё число",
            onClick = {
                navController.navigate(
                    RadixRoute(from, to),
                )
            },
        )
    }
    // The operation reaches ColumnRoute as its name string.
    COLUMN_ARTICLES[state.value.article?.id]?.let { op ->
        ToolButton(
            icon = columnIcon,
            description = "Посчитать столбиком",
            onClick = {
                navController.navigate(
                    ColumnRoute(op.name),
                )
            },
        )
    }
    // This button is emitted after every tool block and outside any condition, so it appears for
    // every article, always at the end of the row. The click only dispatches ToggleFavorite. The
    // icon is derived from the same state, so it follows what the store publishes rather than the
    // click itself.
    IconButton(
        onClick = { store.dispatch(ArticleContract.Intent.ToggleFavorite) },
    ) {
        ArticleFavoriteIcon(subject, ink, state.value)
    }
}

@Composable
private fun HeaderRow(
    place: String,
    subject: SubjectColors,
    calculatorOpen: MutableState<Boolean>,
    state: State<ArticleContract.State>,
    navController: NavController,
    ink: Color,
    store: ArticleStore,
) {
    // With the calculator open the header is compact: no title and no subject label.
    val compact = calculatorOpen.value
    // takeUnless gives null when compact is true, so the title is also null until an article has
    // loaded.
    val titleText = state.value.article?.title?.takeUnless { compact }
    // An empty place shows no subject label even when the header is expanded.
    val subjectText = place.takeIf { !compact && it.isNotEmpty() }
    val titleStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold)
    NotebookHeader(
        title = titleText,
        subjectLabel = subjectText,
        subjectColor = subject.content,
        navigation = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        trailing = {
            // Tool buttons, the calculator and the favourite star, then the article's quiz.
            notebookHeaderActions(subject, ink, navController, state, store, calculatorOpen)
            val article = state.value.article ?: return@NotebookHeader
            IconButton(onClick = { navController.navigate(QuizRoute(article.id)) }) {
                Text("📝 TEST", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ink)
            }
        },
        titleStyle = titleStyle,
        titleMaxLines = 3,
    )
}

private fun onDocumentLink(
    store: ArticleStore,
    navController: NavController,
    labsBase: String?,
    reportEmail: String?,
    uriHandler: UriHandler,
    lastExternal: MutableState<Pair<String, Long>>,
    externalRevision: MutableState<Int>,
    state: State<ArticleContract.State>,
    reportPanelOpen: MutableState<Boolean>,
    link: DocumentLink,
) {
    when (link) {
        is DocumentLink.Article -> {
            // The current scroll offset is recorded in the store before leaving the screen.
            store.dispatch(ArticleContract.Intent.RememberScroll(link.scrollY))
            navController.navigate(ArticleRoute(link.id))
        }
        is DocumentLink.StartQuiz -> {
            store.dispatch(ArticleContract.Intent.RememberScroll(link.scrollY))
            navController.navigate(QuizRoute(link.articleId))
        }
        is DocumentLink.Choose -> Unit
        is DocumentLink.Lab -> {
            // With no labs base the tap is ignored. Otherwise the URL is the base with the slug
            // appended, passed with the slug, platform and "article" to withUtm.
            val base = labsBase ?: return
            openExternal(
                store,
                uriHandler,
                lastExternal,
                externalRevision,
                link.slug,
                link.scrollY,
                withUtm(base + link.slug, link.slug, currentPlatform, "article"),
            )
        }
        is DocumentLink.Report -> {
            // A report needs both a configured address and a loaded article; if either is missing
            // the tap does nothing.
            val email = reportEmail ?: return
            val article = state.value.article ?: return
            // The mailto link carries the article id and title plus the current platform.
            val mailto = ArticleReport.mailto(email, article.id, article.title, "1.2.0", currentPlatform)
            // "report" takes the place of a slug here. The callback decides the panel: on Android,
            // opened=true closes it and opened=false keeps it open, and on other platforms it is
            // always set open.
            openExternal(
                store,
                uriHandler,
                lastExternal,
                externalRevision,
                "report",
                link.scrollY,
                mailto,
            ) { opened ->
                // On Android a successfully opened mail client replaces the report panel.
                reportPanelOpen.value = !opened || currentPlatform != AppPlatform.Android
            }
        }
    }
}

/**
 * The value is written straight into the shared state so that anything reading bodyLoading
 * recomposes.
 */
private fun onBodyLoading(bodyLoading: MutableState<Boolean>, loading: Boolean) {
    bodyLoading.value = loading
}

// Content of the report panel: a hint with the address to write to,
// a button that copies the address and a button that closes the panel.
@Composable
private fun ReportPanelContent(
    spacing: PriveraSpacing,
    email: String,
    title: String,
    clipboard: ClipboardManager,
    onClose: () -> Unit,
) {
    // The divider sits outside the padded Column, so it spans the full panel width while the text
    // stays inset.
    HorizontalDivider(color = PriveraTheme.colors.hairline)
    Column(
        modifier = Modifier.padding(horizontal = spacing.gutter, vertical = spacing.m),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        // String templates place the address and the title into the hint exactly as given. The
        // title is wrapped in guillemets.
        val bodyText = "Если письмо не открылось, напишите на $email " +
            "и назовите статью «$title»."
        Text(
            text = bodyText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Row {
            // Keying remember on clipboard and email keeps the same click lambda across
            // recompositions and replaces it when either changes, so the button never copies an
            // outdated address.
            TextButton(
                onClick = remember(clipboard, email) {
                    { clipboard.setText(AnnotatedString(email)) }
                },
            ) { Text("Скопировать адрес") }
            // The panel does not hide itself. The caller's onClose must change whatever state
            // shows it.
            TextButton(onClick = onClose) { Text("Понятно") }
        }
    }
}

// Content of a tool button: the icon tinted with the background's content color.
@Composable
private fun ToolButtonContent(icon: ImageVector, description: String) {
    // The tint assumes the button sits on the background color. Screen readers announce the
    // description.
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

// Result callback for opening an external link; the result is ignored.
private fun openExternalResult(it: Boolean) {
}
