/*
 * Builds the app's Compose navigation graph. Each typed route gets a destination that obtains a
 * store and hands it, with the controller, to its feature screen. The store comes through
 * rememberStore, rememberSavedStore or a Koin-built StoreHolder ViewModel. The graph starts at
 * StartupRoute. When that screen reports ready, navigateToCatalog sets a saveable started flag and
 * replaces startup with Home. Until then, targets queued in LaunchTarget wait; afterwards
 * AppNavHost's effect consumes them and opens the Review, Plan, Sync or Support screens. Routes
 * with arguments are decoded from the back stack entry with toRoute and passed either to the
 * screen or to Koin as store parameters.
 */
package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.core.mvi.rememberSavedStore
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.analysis.presentation.AnalysisScreen
import com.mitafen.privera.feature.analysis.presentation.AnalysisStore
import com.mitafen.privera.feature.article.presentation.ArticleScreen
import com.mitafen.privera.feature.article.presentation.ArticleStore
import com.mitafen.privera.feature.cards.presentation.CardsScreen
import com.mitafen.privera.feature.cards.presentation.CardsStore
import com.mitafen.privera.feature.catalog.presentation.ArticleListScreen
import com.mitafen.privera.feature.catalog.presentation.CatalogStore
import com.mitafen.privera.feature.catalog.presentation.HomeScreen
import com.mitafen.privera.feature.catalog.presentation.SubjectScreen
import com.mitafen.privera.feature.catalog.presentation.SubjectStore
import com.mitafen.privera.feature.circuit.presentation.CircuitScreen
import com.mitafen.privera.feature.circuit.presentation.CircuitStore
import com.mitafen.privera.feature.column.presentation.ColumnScreen
import com.mitafen.privera.feature.column.presentation.ColumnStore
import com.mitafen.privera.feature.credit.presentation.CreditScreen
import com.mitafen.privera.feature.credit.presentation.CreditStore
import com.mitafen.privera.feature.divisors.presentation.DivisorsScreen
import com.mitafen.privera.feature.fano.presentation.FanoScreen
import com.mitafen.privera.feature.fano.presentation.FanoStore
import com.mitafen.privera.feature.fractions.presentation.FractionsScreen
import com.mitafen.privera.feature.fractions.presentation.FractionsStore
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeScreen
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeStore
import com.mitafen.privera.feature.intervals.presentation.IntervalsScreen
import com.mitafen.privera.feature.intervals.presentation.IntervalsStore
import com.mitafen.privera.feature.ionic.presentation.IonicScreen
import com.mitafen.privera.feature.ionic.presentation.IonicStore
import com.mitafen.privera.feature.lens.presentation.LensScreen
import com.mitafen.privera.feature.library.presentation.LibraryScreen
import com.mitafen.privera.feature.library.presentation.LibraryStore
import com.mitafen.privera.feature.linsys.presentation.SystemScreen
import com.mitafen.privera.feature.linsys.presentation.SystemStore
import com.mitafen.privera.feature.molar.presentation.MolarScreen
import com.mitafen.privera.feature.molar.presentation.MolarStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizScreen
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicScreen
import com.mitafen.privera.feature.periodic.presentation.PeriodicStore
import com.mitafen.privera.feature.plan.presentation.PlanScreen
import com.mitafen.privera.feature.plan.presentation.PlanStore
import com.mitafen.privera.feature.progression.presentation.ProgressionScreen
import com.mitafen.privera.feature.progression.presentation.ProgressionStore
import com.mitafen.privera.feature.protein.presentation.ProteinScreen
import com.mitafen.privera.feature.punnett.presentation.PunnettScreen
import com.mitafen.privera.feature.punnett.presentation.PunnettStore
import com.mitafen.privera.feature.quadratic.presentation.QuadraticScreen
import com.mitafen.privera.feature.quadratic.presentation.QuadraticStore
import com.mitafen.privera.feature.quiz.presentation.QuizScreen
import com.mitafen.privera.feature.quiz.presentation.QuizStore
import com.mitafen.privera.feature.radix.presentation.RadixScreen
import com.mitafen.privera.feature.reaction.presentation.ReactionScreen
import com.mitafen.privera.feature.reaction.presentation.ReactionStore
import com.mitafen.privera.feature.redox.presentation.RedoxScreen
import com.mitafen.privera.feature.redox.presentation.RedoxStore
import com.mitafen.privera.feature.search.presentation.SearchScreen
import com.mitafen.privera.feature.search.presentation.SearchStore
import com.mitafen.privera.feature.settings.presentation.SettingsScreen
import com.mitafen.privera.feature.settings.presentation.SettingsStore
import com.mitafen.privera.feature.solubility.presentation.SolubilityScreen
import com.mitafen.privera.feature.solubility.presentation.SolubilityStore
import com.mitafen.privera.feature.startup.presentation.StartupScreen
import com.mitafen.privera.feature.startup.presentation.StartupStore
import com.mitafen.privera.feature.stats.presentation.StatsScreen
import com.mitafen.privera.feature.stats.presentation.StatsStore
import com.mitafen.privera.feature.subnet.presentation.SubnetScreen
import com.mitafen.privera.feature.subnet.presentation.SubnetStore
import com.mitafen.privera.feature.support.presentation.SupportScreen
import com.mitafen.privera.feature.support.presentation.SupportStore
import com.mitafen.privera.feature.sync.presentation.SyncScreen
import com.mitafen.privera.feature.sync.presentation.SyncStore
import com.mitafen.privera.feature.triangle.presentation.TriangleScreen
import com.mitafen.privera.feature.triangle.presentation.TriangleStore
import com.mitafen.privera.feature.trig.presentation.TrigScreen
import com.mitafen.privera.feature.trig.presentation.TrigStore
import com.mitafen.privera.feature.truth.presentation.TruthScreen
import com.mitafen.privera.feature.truth.presentation.TruthStore
import com.mitafen.privera.feature.units.presentation.UnitsScreen
import com.mitafen.privera.feature.units.presentation.UnitsStore
import com.mitafen.privera.feature.variant.presentation.VariantHistoryScreen
import com.mitafen.privera.feature.variant.presentation.VariantHistoryStore
import com.mitafen.privera.feature.variant.presentation.VariantScreen
import com.mitafen.privera.feature.variant.presentation.VariantStore
import org.koin.compose.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Hosts the whole graph and reacts to launch targets. The effect is keyed on both started and
 * pending, so it reruns when startup finishes and whenever a new pending value is published. A
 * target published during startup stays in LaunchTarget and is handled on the rerun that follows
 * navigateToCatalog setting the flag.
 */
@Composable
fun AppNavHost(navController: NavHostController) {
    // Held with rememberSaveable so the value survives configuration changes and saved-state
    // restoration. After a rotation the host therefore does not hold launch targets back again
    // waiting for a startup that already happened.
    val started = rememberSaveable { mutableStateOf(false) }
    // Collected only so that a change restarts the effect; the target actually acted on is the one
    // returned by consume(), not this snapshot.
    val pending by LaunchTarget.pending.collectAsState()

    // Once the app has started and a launch target is pending, consume it
    // and navigate to the matching screen.
    LaunchedEffect(started.value, pending) {
        // This check keeps a target from being pushed above StartupRoute. navigateToCatalog pops
        // up to StartupRoute inclusive, which would also remove anything stacked on top of it.
        if (!started.value) return@LaunchedEffect
        if (pending == null) return@LaunchedEffect
        // consume() can return null even though pending was non-null; the effect then ends without
        // navigating.
        val consumed = LaunchTarget.consume() ?: return@LaunchedEffect
        when (consumed) {
            // The && short-circuits, so toRoute<QuizRoute> is only applied once hasRoute confirms
            // the top entry is a quiz. A quiz on top that fails isAllSubjectsReview still gets the
            // review quiz pushed above it.
            Target.Review -> {
                // Don't navigate if we're already on the all-subjects review quiz.
                val inReview = navController.currentBackStackEntry
                    ?.destination?.hasRoute<QuizRoute>() == true &&
                        navController.currentBackStackEntry?.toRoute<QuizRoute>()
                            ?.let(::isAllSubjectsReview) == true
                if (!inReview) {
                    // A new entry is pushed; a review quiz deeper in the back stack is not brought
                    // forward or reused.
                    navController.navigate(QuizRoute(review = true))
                }
            }
            is Target.Plan -> {
                // Don't stack the same Plan screen twice.
                val currentTopSame = navController.currentBackStackEntry
                    ?.destination?.hasRoute<PlanRoute>() == true &&
                        navController.currentBackStackEntry?.toRoute<PlanRoute>()
                            ?.let { it.subject == consumed.subject && it.exam == consumed.exam } == true
                // Both fields must match to skip. For example, a Plan on top with the same subject
                // but a different exam fails the comparison, so a second Plan screen is stacked
                // above it.
                if (!currentTopSame) {
                    navController.navigate(
                        PlanRoute(subject = consumed.subject, exam = consumed.exam),
                    )
                }
            }
            is Target.Sync -> {
                // There is no duplicate check for Sync. Every Sync target pushes a fresh SyncRoute
                // whose link is the target's url, even if a Sync screen is already on top.
                navController.navigate(SyncRoute(link = consumed.url))
            }
            Target.Support -> {
                // Only the destination type is compared here, since SupportRoute is navigated to
                // as a plain value with no arguments to match.
                val onSupport = navController.currentBackStackEntry
                    ?.destination?.hasRoute<SupportRoute>() == true
                if (!onSupport) navController.navigate(SupportRoute)
            }
        }
    }

    // Going forward, the new screen fades in over 180 ms while sliding in from the right by 1/12
    // of its width over 220 ms. On a 1080 px wide screen it starts 90 px to the right. Going back
    // uses the negated offset, so the revealed screen enters from the left. Both exits fade out
    // over 140 ms.
    NavHost(
        navController = navController,
        startDestination = StartupRoute,
        modifier = Modifier.fillMaxSize(),
        enterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(220)) { it / 12 } },
        exitTransition = { fadeOut(tween(140)) },
        popEnterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(220)) { -it / 12 } },
        popExitTransition = { fadeOut(tween(140)) },
    ) {
        // Only the startup destination receives the started flag, since leaving startup is the one
        // step that releases pending launch targets.
        composable<StartupRoute> { startupDestination(started, navController, this, it) }

        // Home
        composable<HomeRoute> { catalogDestination(navController, this, it) }

        // Subjects
        composable<SubjectRoute> { subjectDestination(navController, this, it) }

        // Articles list
        composable<ArticleListRoute> { ArticleListEntry(navController, this, it) }

        // Article reader
        composable<ArticleRoute> { ArticleEntry(navController, this, it) }

        // Quiz
        composable<QuizRoute> { QuizEntry(navController, this, it) }

        // Variants
        composable<VariantRoute> { variantRouteContent(navController, it) }

        // The history screen decodes the same subject and exam pair as the variant screen and
        // passes it to its store in the same order.
        composable<VariantHistoryRoute> { variantHistoryRouteContent(navController, it) }

        // Plan
        composable<PlanRoute> { planRouteContent(navController, it) }

        // Search
        composable<SearchRoute> { SearchDestination(navController, this, it) }

        // Library
        composable<LibraryRoute> { LibraryDestination(navController, this, it) }

        // Settings and Support build their stores without parameters and read no route arguments.
        composable<SettingsRoute> { SettingsDestination(navController, this, it) }

        composable<SupportRoute> { SupportDestination(navController, this, it) }

        // Sync and the first calculators
        with(navController) {
            // These three builders take the controller as a Kotlin context parameter, so they can
            // only be called where a NavHostController is in context, as in this with block. Each
            // one registers its own composable destination on the receiver builder.
            SyncDestination()
            ColumnDestination()
            QuadraticDestination()
        }

        // Triangle, Intervals and Analysis follow the helper-function pattern with the scope and
        // entry passed explicitly; only Analysis decodes its route.
        composable<TriangleRoute> {
            triangleDestination(navController, this, it)
        }

        composable<IntervalsRoute> {
            intervalsDestination(navController, this, it)
        }

        composable<AnalysisRoute> {
            analysisDestination(navController, this, it)
        }

        // Chemistry calculators
        composable<MolarRoute> {
            // No route arguments are read here, and the store is requested without Koin
            // parameters.
            MolarScreen(rememberStore<MolarStore>(), navController)
        }

        // The saved slot is handed to the store as its Koin parameter.
        composable<PeriodicRoute> {
            // remember keeps one parameters lambda across recompositions. The lambda turns
            // whatever SavedSlot it is given into the Koin parameters for the store.
            PeriodicScreen(
                rememberSavedStore<PeriodicStore>(remember { { slot: SavedSlot -> parametersOf(slot) } }),
                navController,
            )
        }

        // This uses the same slot-to-parameters pattern as the periodic table screen, applied to
        // the periodic quiz's store.
        composable<PeriodicQuizRoute> {
            PeriodicQuizScreen(
                rememberSavedStore<PeriodicQuizStore>(remember { { slot: SavedSlot -> parametersOf(slot) } }),
                navController,
            )
        }

        // The Reaction, Redox and Ionic destinations read no route arguments; each screen gets
        // only a parameterless store and the controller.
        composable<ReactionRoute> {
            val store: ReactionStore = rememberStore()
            ReactionScreen(
                store = store,
                navController = navController,
            )
        }

        composable<RedoxRoute> {
            val store: RedoxStore = rememberStore()
            RedoxScreen(
                store = store,
                navController = navController,
            )
        }

        composable<IonicRoute> {
            val store: IonicStore = rememberStore()
            IonicScreen(
                store = store,
                navController = navController,
            )
        }

        // Flashcards
        composable<CardsRoute> { backStackEntry ->
            val route = backStackEntry.toRoute<CardsRoute>()
            // The deck of the route is passed to the store as a Koin parameter
            val parameters: ParametersDefinition = remember(route) { { parametersOf(route.deck) } }
            // Cards builds its store through a ViewModel directly, rather than through
            // rememberStore, so the deck parameters reach the Koin lookup.
            val koin = getKoin()
            // viewModel scopes the key to the current ViewModelStoreOwner, which inside a
            // composable destination is its back stack entry. Two Cards entries on the stack
            // therefore each keep their own holder.
            val key = CardsStore::class.simpleName
            // The initializer only runs when the owner has no holder under this key. The Koin
            // lookup and the store's creation happen once per entry, and the store then survives
            // recomposition and configuration changes. The remember keys only avoid allocating a
            // new lambda on each recomposition.
            val holder = viewModel<StoreHolder<CardsStore>>(
                key = key,
                initializer = remember(koin, parameters) {
                    { StoreHolder(koin.get<CardsStore>(parameters = parameters)) }
                }
            )
            // The screen receives the store inside the holder, not the holder itself.
            CardsScreen(store = holder.store, navController = navController)
        }

        // Solubility
        composable<SolubilityRoute> {
            // Solubility uses the same ViewModel-held pattern as Cards but with no parameters, so
            // remember is keyed only on the Koin instance.
            val koin = getKoin()
            val key = SolubilityStore::class.simpleName
            val holder = viewModel<StoreHolder<SolubilityStore>>(
                key = key,
                initializer = remember(koin) { { StoreHolder(koin.get<SolubilityStore>()) } }
            )
            SolubilityScreen(
                store = holder.store,
                navController = navController
            )
        }

        // System
        composable<SystemRoute> { backStackEntry ->
            val route = backStackEntry.toRoute<SystemRoute>()
            // The decoded route goes to the screen rather than to the store. The System store is
            // therefore built without arguments, while the screen gets the route's values.
            val koin = getKoin()
            val key = SystemStore::class.simpleName
            val holder = viewModel<StoreHolder<SystemStore>>(
                key = key,
                initializer = remember(koin) { { StoreHolder(koin.get<SystemStore>()) } }
            )
            SystemScreen(
                route = route,
                store = holder.store,
                navController = navController
            )
        }

        // More calculators
        composable<TrigRoute> {
            // Trig reads no route arguments; its store and the controller are passed positionally.
            val store = rememberStore<TrigStore>()
            TrigScreen(
                store,
                navController,
            )
        }
        // Units and Fractions decode their route for the screen and take a parameterless store;
        // the screen's first positional argument is the route.
        composable<UnitsRoute> { entry ->
            val route = entry.toRoute<UnitsRoute>()
            val store = rememberStore<UnitsStore>()
            UnitsScreen(
                route,
                store,
                navController,
            )
        }
        composable<FractionsRoute> { entry ->
            val route = entry.toRoute<FractionsRoute>()
            val store = rememberStore<FractionsStore>()
            FractionsScreen(
                route,
                store,
                navController,
            )
        }

        // Circuit, Punnett and Truth are AnimatedContentScope extensions, so the composable
        // lambda's receiver supplies the scope and only the controller and entry are passed.
        composable<CircuitRoute> { circuitDestination(navController, it) }

        composable<PunnettRoute> { punnettDestination(navController, it) }

        composable<TruthRoute> { truthDestination(navController, it) }

        // The store's type argument is inferred from the screen's store parameter, so no explicit
        // type is written here.
        composable<DivisorsRoute> {
            DivisorsScreen(store = rememberStore(), navController = navController)
        }
        // Radix reads its typed route from the back stack entry and hands it to the screen.
        composable<RadixRoute> { entry ->
            RadixScreen(route = entry.toRoute(), store = rememberStore(), navController = navController)
        }

        // Lens
        composable<LensRoute> {
            // Lens and Protein also infer the store type from the screen parameter and read no
            // route arguments.
            LensScreen(store = rememberStore(), navController = navController)
        }

        // Protein / Fano / Credit
        composable<ProteinRoute> {
            ProteinScreen(store = rememberStore(), navController = navController)
        }

        // Fano, Credit, Progression, Stats, InfoVolume and Subnet all decode their route from the
        // entry and pass it to the screen beside a parameterless store.
        composable<FanoRoute> { FanoDestination(navController, this, it) }

        composable<CreditRoute> { CreditDestination(navController, this, it) }

        // Tool / stats screens
        composable<ProgressionRoute> { ProgressionDestination(navController, this, it) }

        composable<StatsRoute> { StatsDestination(navController, this, it) }

        composable<InfoVolumeRoute> { InfoVolumeDestination(navController, this, it) }

        composable<SubnetRoute> { SubnetDestination(navController, this, it) }
    }
}

// Leaves startup for the catalog: the started flag lets pending launch targets through, and
// removing StartupRoute inclusively keeps Back on Home from replaying the startup animation.
private fun navigateToCatalog(navController: NavHostController, started: MutableState<Boolean>) {
    // Setting the flag and navigating happen in the same callback, and the effect only reruns
    // after the next recomposition. By then Home is already on the stack, so a pending target
    // lands above Home and Back from it returns there.
    started.value = true
    navController.navigate(HomeRoute) {
        popUpTo(StartupRoute) { inclusive = true }
    }
}

// Composable destinations of the app's nav graph: the startup, catalog and subject screens.

@Composable
private fun startupDestination(
    started: MutableState<Boolean>,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // In this file, StartupRoute is left only through onReady, and navigateToCatalog is the only
    // place that sets started to true.
    val store = rememberStore<StartupStore>()
    StartupScreen(
        store = store,
        onReady = { navigateToCatalog(navController, started) },
    )
}

/**
 * Home asks for CatalogStore, the same store type ArticleListEntry requests. Each destination
 * obtains it through its own rememberStore call.
 */
@Composable
private fun catalogDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<CatalogStore>()
    HomeScreen(store = store, navController = navController)
}

// Koin parameters for the subject store: its saved slot.
private fun subjectParameters(slot: SavedSlot): ParametersHolder = parametersOf(slot)

@Composable
private fun subjectDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The decoded route is handed to the screen, while the store's parameters come only from the
    // saved slot, not from the route.
    val route = entry.toRoute<SubjectRoute>()
    // The lambda only forwards the slot it receives to subjectParameters, which wraps it as the
    // store's single Koin parameter.
    val store = rememberSavedStore<SubjectStore>(
        parameters = { slot -> subjectParameters(slot) },
    )
    SubjectScreen(
        route,
        store = store,
        navController = navController,
    )
}

// Composable destination builders for the article list, article and quiz screens.

@Composable
private fun ArticleListEntry(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The article list decodes its route for the screen but requests CatalogStore without
    // parameters, so filtering by route is left to the screen.
    val route = entry.toRoute<ArticleListRoute>()
    val store = rememberStore<CatalogStore>()
    ArticleListScreen(route = route, store = store, navController = navController)
}

@Composable
private fun ArticleEntry(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ArticleRoute>()
    // The article id is the store's only Koin parameter. remember(route) rebuilds the parameters
    // lambda only when the decoded route differs from the previous composition's.
    val store = rememberStore<ArticleStore>(remember(route) { { parametersOf(route.articleId) } })
    ArticleScreen(store = store, navController = navController)
}

@Composable
private fun QuizEntry(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<QuizRoute>()
    // parametersOf is positional: the route's source() comes first and the saved slot second.
    // Swapping them would change what each index holds for the store's definition. The lambda is
    // rebuilt only when the route changes.
    val store = rememberSavedStore<QuizStore>(remember(route) {
        { slot: SavedSlot -> parametersOf(route.source(), slot) }
    })
    QuizScreen(store = store, navController = navController)
}

/**
 * Variant, VariantHistory and Plan each build their store from the route's subject and exam, in
 * that order, through a trailing parameters lambda. For Plan, this same pair is what the launch
 * effect compares to avoid stacking duplicates.
 */
@Composable
private fun AnimatedContentScope.variantRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val route: VariantRoute = entry.toRoute()
    // The trailing lambda captures the route decoded in this composition and is not wrapped in
    // remember.
    val store = rememberStore<VariantStore> {
        parametersOf(route.subject, route.exam)
    }
    VariantScreen(
        store = store,
        navController = navController,
    )
}

@Composable
private fun AnimatedContentScope.variantHistoryRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val route: VariantHistoryRoute = entry.toRoute()
    val store = rememberStore<VariantHistoryStore> {
        parametersOf(route.subject, route.exam)
    }
    VariantHistoryScreen(
        store = store,
        navController = navController,
    )
}

@Composable
private fun AnimatedContentScope.planRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val route: PlanRoute = entry.toRoute()
    // Plan screens opened from a Plan launch target receive the target's subject and exam here,
    // through PlanRoute.
    val store = rememberStore<PlanStore> {
        parametersOf(route.subject, route.exam)
    }
    PlanScreen(
        store = store,
        navController = navController,
    )
}

/**
 * Search, Library, Settings and Support share one shape: a parameterless store and the controller,
 * passed positionally to the screen.
 */
@Composable
private fun SearchDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val store = rememberStore<SearchStore>()
    SearchScreen(store, navController)
}

@Composable
private fun LibraryDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val store = rememberStore<LibraryStore>()
    LibraryScreen(store, navController)
}

@Composable
private fun SettingsDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val store = rememberStore<SettingsStore>()
    SettingsScreen(store, navController)
}

@Composable
private fun SupportDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val store = rememberStore<SupportStore>()
    SupportScreen(store, navController)
}

/**
 * Inside the registered destination, the controller comes from the context parameter rather than
 * from a function argument.
 */
context(controller: NavHostController)
private fun NavGraphBuilder.SyncDestination() {
    // The store is requested before the route is decoded. The route's link is the url carried by a
    // Sync launch target when the screen was opened from the effect above.
    composable<SyncRoute> { entry ->
        val store = rememberStore<SyncStore>()
        val route = entry.toRoute<SyncRoute>()
        SyncScreen(store, route.link, controller)
    }
}

context(controller: NavHostController)
private fun NavGraphBuilder.ColumnDestination() {
    // Column passes its decoded route first, then the parameterless store and the controller from
    // context.
    composable<ColumnRoute> {
        val route = it.toRoute<ColumnRoute>()
        val store = rememberStore<ColumnStore>()
        ColumnScreen(route, store, controller)
    }
}

context(controller: NavHostController)
private fun NavGraphBuilder.QuadraticDestination() {
    // Quadratic reads no route arguments; the destination needs only its store and the context
    // controller.
    composable<QuadraticRoute> {
        val store = rememberStore<QuadraticStore>()
        QuadraticScreen(store, controller)
    }
}

/**
 * Triangle takes only a store and the controller; the scope and entry parameters keep its
 * signature aligned with the other helpers.
 */
@Composable
private fun triangleDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<TriangleStore>()
    TriangleScreen(store, navController)
}

@Composable
private fun intervalsDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<IntervalsStore>()
    IntervalsScreen(store, navController)
}

/**
 * Analysis decodes its route and passes it positionally before the store, unlike Triangle and
 * Intervals.
 */
@Composable
private fun analysisDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<AnalysisRoute>()
    val store = rememberStore<AnalysisStore>()
    AnalysisScreen(route, store, navController)
}

/**
 * Because the scope is the receiver, this destination is called from the composable lambda without
 * passing this explicitly.
 */
@Composable
private fun AnimatedContentScope.circuitDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<CircuitRoute>()
    val store = rememberStore<CircuitStore>()
    CircuitScreen(route, store, navController)
}

@Composable
private fun AnimatedContentScope.punnettDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<PunnettStore>()
    PunnettScreen(store, navController)
}

@Composable
private fun AnimatedContentScope.truthDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<TruthStore>()
    TruthScreen(store, navController)
}

/**
 * Fano passes the route, store and controller by name, so the screen's parameter order does not
 * matter here.
 */
@Composable
private fun FanoDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route: FanoRoute = entry.toRoute()
    val store: FanoStore = rememberStore<FanoStore>()
    FanoScreen(route = route, store = store, navController = navController)
}

/**
 * Credit uses the same named-argument route, store and controller pattern as Fano.
 */
@Composable
private fun CreditDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route: CreditRoute = entry.toRoute()
    val store: CreditStore = rememberStore<CreditStore>()
    CreditScreen(route = route, store = store, navController = navController)
}

@Composable
private fun ProgressionDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route: ProgressionRoute = entry.toRoute()
    val store: ProgressionStore = rememberStore<ProgressionStore>()
    ProgressionScreen(route = route, store = store, navController = navController)
}

/**
 * Stats passes the route positionally and the store and controller by name; the same mix is used
 * by InfoVolume and Subnet.
 */
@Composable
private fun StatsDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<StatsRoute>()
    val store = rememberStore<StatsStore>()
    StatsScreen(route, store = store, navController = navController)
}

@Composable
private fun InfoVolumeDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<InfoVolumeRoute>()
    val store = rememberStore<InfoVolumeStore>()
    InfoVolumeScreen(route, store = store, navController = navController)
}

/**
 * Subnet is the last destination registered in the graph and follows the Stats pattern of route
 * first, then store and controller.
 */
@Composable
private fun SubnetDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<SubnetRoute>()
    val store = rememberStore<SubnetStore>()
    SubnetScreen(route, store = store, navController = navController)
}
