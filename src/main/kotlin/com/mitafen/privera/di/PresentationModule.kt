/*
 * Registers a Koin module that builds the app's presentation-layer stores, each as a factory, so
 * every injection request constructs a new store instead of sharing one. Constructor arguments
 * come from three places: the Koin graph via get(), values the caller passes as parameters, and
 * lambdas that capture the scope and defer work until the store invokes them. Stores with no
 * dependencies are plain constructor calls. Entries that take parameters need the caller to supply
 * them in the types, or for destructured pairs the order, that the entry expects.
 */
package com.mitafen.privera.di

import com.mitafen.privera.core.appconfig.AppConfigSource
import com.mitafen.privera.core.content.ContentUpdater
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.reminders.ReviewSync
import com.mitafen.privera.core.support.SupportBilling
import com.mitafen.privera.feature.analysis.presentation.AnalysisStore
import com.mitafen.privera.feature.article.presentation.ArticleStore
import com.mitafen.privera.feature.cards.presentation.CardsStore
import com.mitafen.privera.feature.catalog.presentation.CatalogStore
import com.mitafen.privera.feature.catalog.presentation.SubjectStore
import com.mitafen.privera.feature.circuit.presentation.CircuitStore
import com.mitafen.privera.feature.column.presentation.ColumnStore
import com.mitafen.privera.feature.credit.presentation.CreditStore
import com.mitafen.privera.feature.divisors.presentation.DivisorsStore
import com.mitafen.privera.feature.fano.presentation.FanoStore
import com.mitafen.privera.feature.fractions.presentation.FractionsStore
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeStore
import com.mitafen.privera.feature.intervals.presentation.IntervalsStore
import com.mitafen.privera.feature.ionic.presentation.IonicStore
import com.mitafen.privera.feature.lens.presentation.LensStore
import com.mitafen.privera.feature.library.presentation.LibraryStore
import com.mitafen.privera.feature.linsys.presentation.SystemStore
import com.mitafen.privera.feature.molar.presentation.MolarStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicStore
import com.mitafen.privera.feature.plan.presentation.PlanStore
import com.mitafen.privera.feature.progression.presentation.ProgressionStore
import com.mitafen.privera.feature.protein.presentation.ProteinStore
import com.mitafen.privera.feature.punnett.presentation.PunnettStore
import com.mitafen.privera.feature.quadratic.presentation.QuadraticStore
import com.mitafen.privera.feature.quiz.presentation.QuizSource
import com.mitafen.privera.feature.quiz.presentation.QuizStore
import com.mitafen.privera.feature.radix.presentation.RadixStore
import com.mitafen.privera.feature.reaction.presentation.ReactionStore
import com.mitafen.privera.feature.redox.presentation.RedoxStore
import com.mitafen.privera.feature.search.presentation.SearchStore
import com.mitafen.privera.feature.settings.presentation.SettingsStore
import com.mitafen.privera.feature.solubility.presentation.SolubilityStore
import com.mitafen.privera.feature.startup.presentation.StartupStore
import com.mitafen.privera.feature.stats.presentation.StatsStore
import com.mitafen.privera.feature.subnet.presentation.SubnetStore
import com.mitafen.privera.feature.support.presentation.SupportStore
import com.mitafen.privera.feature.sync.presentation.SyncStore
import com.mitafen.privera.feature.triangle.presentation.TriangleStore
import com.mitafen.privera.feature.trig.presentation.TrigStore
import com.mitafen.privera.feature.truth.presentation.TruthStore
import com.mitafen.privera.feature.units.presentation.UnitsStore
import com.mitafen.privera.feature.variant.presentation.VariantHistoryStore
import com.mitafen.privera.feature.variant.presentation.VariantStore
import org.koin.dsl.module

val presentationModule = module {
    // The fifth argument is a lambda, so adoptLegacy runs only when StartupStore invokes it.
    // VariantHistoryDao is also resolved then, on each call, rather than when the store is built.
    factory {
        StartupStore(
            get(),
            get(),
            get(),
            get(),
            { get<VariantHistoryDao>().adoptLegacy() },
        )
    }
    factory { SyncStore(get(), get()) }
    factory { SupportStore(get(), get()) }
    factory { CatalogStore(get(), get(), get(), get()) }
    // params.get<SavedSlot>() finds the value by its type rather than its position, so the caller
    // must pass a SavedSlot among its parameters.
    factory { params -> SubjectStore(get(), get(), params.get<SavedSlot>(), get()) }
    factory { params -> ArticleStore(get(), get(), get(), get(), params.get<String>()) }
    // QuizSource and SavedSlot are both found by type, so their order in parametersOf does not
    // matter here. The sync lambda resolves ReviewSync each time the store calls it.
    factory { params ->
        QuizStore(
            get(),
            get(),
            params.get<QuizSource>(),
            get(),
            { get<ReviewSync>().request() },
            saved = params.get<SavedSlot>(),
        )
    }
    // The destructured pair is bound by position: parametersOf(x, y) sets subject to x and exam to
    // y. Both are String, so passing them swapped still resolves and is not caught.
    factory { (subject: String, exam: String) ->
        VariantStore(get(), get(), get(), subject, exam)
    }
    // The same pair of parameters is used here, but subject and exam come first in the
    // constructor, while VariantStore takes them last.
    factory { (subject: String, exam: String) ->
        VariantHistoryStore(subject, exam, get(), get(), get())
    }
    // The trailing lambda lets PlanStore ask for a review sync without holding ReviewSync itself.
    factory { (subject: String, exam: String) ->
        PlanStore(subject, exam, get(), get(), get()) { get<ReviewSync>().request() }
    }
    factory { SearchStore(get(), get(), get()) }
    factory { LibraryStore(get(), get()) }
    // Stores built with no arguments take nothing from the graph or the caller, and each request
    // yields an independent instance.
    factory { ColumnStore() }
    factory { RadixStore() }
    factory { SubnetStore() }
    factory { LensStore() }
    factory { ProteinStore() }
    factory { CreditStore() }
    factory { ProgressionStore() }
    factory { StatsStore() }
    factory { FanoStore() }
    factory { InfoVolumeStore() }
    factory { DivisorsStore() }
    factory { TruthStore() }
    factory { MolarStore() }
    // The DAO is resolved once when the store is built, while the task load runs again on every
    // invocation of the lambda.
    factory { params ->
        val quizDao = get<QuizDao>()
        PeriodicStore(params.get<SavedSlot>()) { loadChemistryExamTasks(quizDao) }
    }
    factory { params -> PeriodicQuizStore(params.get<SavedSlot>()) }
    factory { ReactionStore() }
    factory { RedoxStore() }
    factory { IonicStore() }
    // The deck String is found by type, so the caller should pass a single String parameter.
    factory { params -> CardsStore(params.get<String>(), get(), get()) }
    factory { UnitsStore() }
    factory { CircuitStore() }
    factory { FractionsStore() }
    factory { TrigStore() }
    factory { SystemStore() }
    factory { SolubilityStore() }
    factory { PunnettStore() }
    factory { QuadraticStore() }
    factory { TriangleStore() }
    factory { AnalysisStore() }
    factory { IntervalsStore() }

    factory {
        // ContentUpdater is resolved once here and captured by the check lambda, while ReviewSync
        // inside its own lambda is resolved again on every call. The config and both
        // SupportBilling properties are read once, when the store is built.
        val updater = get<ContentUpdater>()
        SettingsStore(
            get(),
            get(),
            get<AppConfigSource>().config,
            { get<ReviewSync>().request() },
            get<SupportBilling>().supported,
            get<SupportBilling>().remoteSwitch,
            { updater.check() },
        )
    }
}
