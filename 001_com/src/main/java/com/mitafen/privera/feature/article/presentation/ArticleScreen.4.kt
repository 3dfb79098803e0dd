/*
 * Builds the tool and favorite buttons for the article notebook header from the article state. A
 * button appears when the loaded article's id belongs to a feature's article collection, or is a
 * key in a feature's map, and the mapped value becomes the route argument. The checks are
 * independent, so one article can get several buttons, which appear in the row in the order of the
 * code. The favorite toggle always comes last. The caller owns the calculator flag and the store:
 * the calculator button flips that flag, and the favorite button only dispatches an intent. Every
 * check reads state.value, so the row recomposes when the article or its formulas change.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.mitafen.privera.core.cards.CARD_DECKS
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.feature.analysis.ANALYSIS_ARTICLES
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
import com.mitafen.privera.icons.trigIcon
import com.mitafen.privera.icons.triangleIcon
import com.mitafen.privera.icons.truthIcon
import com.mitafen.privera.icons.unitsIcon
import com.mitafen.privera.navigation.AnalysisRoute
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
            Icon(calculatorIcon, contentDescription = null)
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
            contentDescription = "Решить своё уравнение",
            onClick = { navController.navigate(QuadraticRoute) },
        )
    }
    if (state.value.article?.id in INTERVAL_ARTICLES) {
        ToolButton(
            icon = intervalsIcon,
            contentDescription = "Решить неравенство методом интервалов",
            onClick = { navController.navigate(IntervalsRoute) },
        )
    }
    // Like the quadratic and interval buttons, this one needs only membership and carries no data
    // to the tool.
    if (state.value.article?.id in TRIANGLE_ARTICLES) {
        ToolButton(
            icon = triangleIcon,
            contentDescription = "Решить свой треугольник",
            onClick = { navController.navigate(TriangleRoute) },
        )
    }
    // The flag is computed inside the click lambda, so it reflects the article shown at the moment
    // of the click, not at composition. Example: the id "math.algebra.function-study" navigates to
    // AnalysisRoute(true), and any other id in ANALYSIS_ARTICLES gives AnalysisRoute(false).
    if (state.value.article?.id in ANALYSIS_ARTICLES) {
        ToolButton(
            icon = analysisIcon,
            contentDescription = "Исследовать свою функцию",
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
            contentDescription = "Молярная масса своего вещества",
            onClick = { navController.navigate(MolarRoute) },
        )
    }
    // The position of each block sets the button's place in the row. Moving a block reorders the
    // header without changing which buttons show.
    if (state.value.article?.id in PERIODIC_ARTICLES) {
        ToolButton(
            icon = periodicIcon,
            contentDescription = "Таблица Менделеева",
            onClick = { navController.navigate(PeriodicRoute) },
        )
    }
    if (state.value.article?.id in REACTION_ARTICLES) {
        ToolButton(
            icon = reactionIcon,
            contentDescription = "Расчёт по своему уравнению",
            onClick = { navController.navigate(ReactionRoute) },
        )
    }
    if (state.value.article?.id in REDOX_ARTICLES) {
        ToolButton(
            icon = balanceIcon,
            contentDescription = "Электронный баланс своей схемы",
            onClick = { navController.navigate(RedoxRoute) },
        )
    }
    // The swap icon is also used by the radix button further down. If one article triggers both,
    // the two buttons differ only in their descriptions.
    if (state.value.article?.id in IONIC_ARTICLES) {
        ToolButton(
            icon = swapIcon,
            contentDescription = "Ионные уравнения своей реакции",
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
            contentDescription = "Тренажёр: ${deck.title.lowercase()}",
            onClick = { navController.navigate(CardsRoute(deck.id)) },
        )
    }
    if (state.value.article?.id in PUNNETT_ARTICLES) {
        ToolButton(
            icon = punnettIcon,
            contentDescription = "Решётка на своих генотипах",
            onClick = { navController.navigate(PunnettRoute) },
        )
    }
    // Map-driven features use the article id as the key. A button appears only when the key is
    // present with a non-null value, and that value configures the tool. Here the value's name
    // string goes into FanoRoute, so the route carries text rather than the object.
    FANO_ARTICLES[state.value.article?.id]?.let { charset ->
        ToolButton(
            icon = fanoIcon,
            contentDescription = "Проверить свой код",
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
            contentDescription = "Посчитать на своих числах",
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
            contentDescription = "Решить на своих числах",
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
            contentDescription = "Посчитать свой кредит или вклад",
            onClick = { navController.navigate(CreditRoute(mode.name)) },
        )
    }
    // The protein, truth-table, divisor and solubility buttons that follow are membership-only and
    // open their routes without arguments.
    if (state.value.article?.id in PROTEIN_ARTICLES) {
        ToolButton(
            icon = proteinIcon,
            contentDescription = "Решить задачу на своей цепи",
            onClick = { navController.navigate(ProteinRoute) },
        )
    }
    if (state.value.article?.id in TRUTH_ARTICLES) {
        ToolButton(
            icon = truthIcon,
            contentDescription = "Таблица истинности своего выражения",
            onClick = { navController.navigate(TruthRoute) },
        )
    }
    if (state.value.article?.id in DIVISORS_ARTICLES) {
        ToolButton(
            icon = divisorsIcon,
            contentDescription = "НОД и НОК своих чисел",
            onClick = { navController.navigate(DivisorsRoute) },
        )
    }
    if (state.value.article?.id in SOLUBILITY_ARTICLES) {
        ToolButton(
            icon = solubilityIcon,
            contentDescription = "Таблица растворимости",
            onClick = { navController.navigate(SolubilityRoute) },
        )
    }
    // Unlike the neighbouring map features, the mapped value goes into SystemRoute as it is,
    // without calling name.
    SYSTEM_ARTICLES[state.value.article?.id]?.let { methodName ->
        ToolButton(
            icon = systemIcon,
            contentDescription = "Решить свою систему",
            onClick = {
                navController.navigate(SystemRoute(methodName))
            },
        )
    }
    if (state.value.article?.id in TRIG_ARTICLES) {
        ToolButton(
            icon = trigIcon,
            contentDescription = "Тригонометрическая окружность",
            onClick = { navController.navigate(TrigRoute) },
        )
    }
    // Only FractionsMode.PERCENT gets the percent label, and every other mode falls to the
    // fractions label. The route receives the mode's name either way.
    FRACTIONS_ARTICLES[state.value.article?.id]?.let { mode ->
        // Подпись зависит от темы: дроби это или проценты.
        ToolButton(
            icon = fractionsIcon,
            contentDescription =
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
            contentDescription = "Рассчитать свою цепь",
            onClick = {
                navController.navigate(CircuitRoute(preset.name))
            },
        )
    }
    // The mapped quantity goes into UnitsRoute directly, with no name conversion.
    UNITS_ARTICLES[state.value.article?.id]?.let { quantity ->
        ToolButton(
            icon = unitsIcon,
            contentDescription = "Перевести свои единицы",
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
            contentDescription = "Построить изображение в своей линзе",
            onClick = { navController.navigate(LensRoute) },
        )
    }
    // The mode travels by name, like the stats, progression and credit modes above.
    INFO_VOLUME_ARTICLES[state.value.article?.id]?.let { mode ->
        ToolButton(
            icon = infoVolumeIcon,
            contentDescription = "Посчитать объём на своих числах",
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
            contentDescription = "Посчитать свой адрес и маску",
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
            contentDescription = "Перевести своё число",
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
            contentDescription = "Посчитать столбиком",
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
        Icon(favoriteIcon(state), contentDescription = null)
    }
}
