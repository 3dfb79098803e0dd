/*
 * Renders the plan list for one subject from the state a PlanStore exposes, and routes user
 * actions back to that store as intents. On first composition it dispatches Load, then shows a
 * spinner, an empty state or a lazy list of cards, depending on the current state. Starting a new
 * plan or opening one dispatches an intent before calling navigate. The top bar pairs a hand-drawn
 * back arrow with the subject's title and native name, and an error snackbar sits over the content
 * whenever the state holds an error.
 */
package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.PriveraSpacing
import org.jetbrains.compose.resources.stringResource

@Composable
fun PlanScreen(store: PlanStore, navController: NavController) {
    // Recomposes on every new state; collection pauses while the lifecycle is below STARTED, so
    // the screen does not react to updates in the background.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    val accent = PriveraTheme.colors.subject(state.subject)
    // The Unit key means Load runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { store.dispatch(PlanContract.Intent.Load) }

    Scaffold(
        topBar = {
            PlanTopBar(
                subject = state.subject,
                accentColor = accent.color,
                onBack = { navController.popBackStack() },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            when {
                // The spinner replaces content only when nothing has been loaded yet, so a reload
                // over existing plans keeps the list visible.
                state.isLoading && state.plans.isEmpty() -> {
                    PriveraLoadingState()
                }

                // Checked after the loading case, so a first load with no plans yet shows the
                // spinner rather than the empty message.
                state.isEmpty -> {
                    // The action dispatches NewPlan before navigating, so the store receives the
                    // intent before the wizard route is pushed.
                    PriveraEmptyState(
                        title = stringResource(Res.string.plan_empty_title, state.subject),
                        description = stringResource(Res.string.plan_empty_description),
                        actionLabel = stringResource(Res.string.plan_empty_action),
                        onAction = {
                            store.dispatch(PlanContract.Intent.NewPlan)
                            navController.navigate(
                                Destination.PlanWizardRoute(subject = state.subject),
                            )
                        },
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(spacing.md),
                        verticalArrangement = Arrangement.spacedBy(spacing.md),
                    ) {
                        // Keying by id keeps item identity stable when plans reorder; LazyColumn
                        // rejects duplicate keys, so every id in the list must be unique.
                        items(state.plans, key = { it.id }) { plan ->
                            PlanCard(
                                plan = plan,
                                onClick = {
                                    store.dispatch(PlanContract.Intent.OpenPlan(plan.id))
                                    navController.navigate(
                                        Destination.PlanDisplayRoute(subject = state.subject),
                                    )
                                },
                            )
                        }
                    }
                }
            }

            // Drawn after the when block inside the Box, so it layers above whichever content is
            // shown. The !! is needed because a delegated property cannot be smart-cast.
            if (state.error != null) {
                ErrorSnackbar(state.error!!) {
                    store.dispatch(PlanContract.Intent.DismissError)
                }
            }
        }
    }
}

@Composable
private fun PlanTopBar(
    subject: String,
    accentColor: Color,
    onBack: () -> Unit,
) {
    // Height is applied before statusBarsPadding, so the 56dp includes the status-bar inset; with
    // a 24dp inset only 32dp remains for the button and text. The background comes before the
    // padding, so it also fills behind the status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = PriveraSpacing.base),
        horizontalArrangement = Arrangement.spacedBy(PriveraSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PriveraIconButton(onClick = onBack) {
            BackIcon()
        }

        // The weight lets the title column take all width left after the back button.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(Res.string.plan_title, subjectDisplayName(subject)),
                style = MaterialTheme.textStyles.sectionTitle,
            )
            // Falls back to the raw subject code when SubjectRegistry has no entry, so an unknown
            // code "xx" shows as the tagline, a middle dot, then "xx".
            PriveraSubjectLabel(
                text = stringResource(Res.string.home_tagline) +
                    " \u00b7 " + (SubjectRegistry.byCode[subject]?.nativeName ?: subject),
                accentColor = accentColor,
            )
        }
    }
}

// Left-pointing arrow drawn from three strokes.
@Composable
private fun BackIcon() {
    val color = MaterialTheme.colorScheme.onSurface
    Canvas(modifier = Modifier.size(22.dp)) {
        // Only the stroke width scales with density; the offsets below are raw pixels, so the
        // arrow keeps its pixel size while the canvas is 22dp.
        val stroke = 1.6.dp.toPx()
        val cx = size.width / 2f
        val cy = size.height / 2f
        // This stroke and the next form the arrowhead, meeting at (cx − 5, cy).
        drawLine(
            color = color,
            start = Offset(cx + 3f, cy - 7f),
            end = Offset(cx - 5f, cy),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(cx - 5f, cy),
            end = Offset(cx + 3f, cy + 7f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The shaft starts at that same tip and runs 13px right, to cx + 8.
        drawLine(
            color = color,
            start = Offset(cx - 5f, cy),
            end = Offset(cx + 8f, cy),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun PlanCard(
    plan: Plan,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = PriveraTheme.spacing

    PriveraCard(modifier = modifier, onClick = onClick) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.sm),
            verticalArrangement = Arrangement.spacedBy(spacing.xs),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a grade the level is shown uppercased here and again in the badge, so a
                // level "b1" reads "B1" twice.
                Text(
                    text = plan.grade?.let { "Grade $it" } ?: plan.level.uppercase(),
                    style = MaterialTheme.textStyles.bodyMedium,
                )
                PriveraBadge(text = plan.level.uppercase())
            }
            Text(
                text = plan.topic,
                style = MaterialTheme.textStyles.bodyLarge,
            )
            Text(
                text = plan.createdAt.toReadableDate(),
                style = MaterialTheme.textStyles.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
