/*
 * Renders a quiz session as a scaffold with a header, an HTML body built from the store's state
 * and an answer panel at the bottom. State flows one way, from QuizStore.state into the
 * composables. Each action in the body or the panel is sent back to the store as an Intent, except
 * navigation, which goes through the NavController. The body document is rebuilt whenever the
 * state's HTML or the article theme changes, and a progress overlay hides the body until it is
 * ready. QuizProgress draws the bar below the header.
 */
package com.mitafen.privera.feature.quiz.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.reminders.rememberNotificationPermission
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.feature.article.domain.ArticleAssets
import com.mitafen.privera.feature.article.domain.ArticleTheme
import com.mitafen.privera.feature.article.presentation.ArticleBodyView
import com.mitafen.privera.feature.article.presentation.DocumentLink
import com.mitafen.privera.feature.article.presentation.rememberArticleTheme
import com.mitafen.privera.feature.quiz.presentation.QuizContract.Intent
import com.mitafen.privera.feature.quiz.presentation.QuizContract.Phase
import com.mitafen.privera.navigation.ArticleRoute
import org.koin.compose.koinInject

@Composable
fun QuizScreen(store: QuizStore, navController: NavController) {
    // The state is collected only while the lifecycle is at least STARTED, so the UI stops
    // following the store when it is in the background.
    val state by store.state.collectAsStateWithLifecycle()
    val assets = koinInject<ArticleAssets>()
    val theme = rememberArticleTheme()
    val notifications = rememberNotificationPermission()
    // The document stays null until the first build finishes. bodyLoading starts as true so the
    // spinner shows from the first frame, before ArticleBodyView reports anything.
    var document by remember { mutableStateOf<String?>(null) }
    var bodyLoading by remember { mutableStateOf(true) }

    // The effect is keyed on Unit, so Load is sent once while the screen stays in composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { store.dispatch(Intent.Load) }

    // This is recomputed on every recomposition and may be null.
    val body = QuizHtml.body(state)
    // A change to either key cancels the running build and starts a new one. If body is null,
    // document is set to null, which brings back the overlay below.
    LaunchedEffect(body, theme) { document = body?.let { assets.buildDocument(it, theme) } }

    Scaffold(
        topBar = {
            val colors = PriveraTheme.colors
            NotebookHeader(
                title = null,
                navigation = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // This pops the back stack, the same as the body's onBack and the panel's
                        // onDone.
                        BackButton(onClick = { navController.popBackStack() })
                        // The colour comes from the first item's articleId, cut before its first
                        // '.', so "math.fractions" gives "math". An id with no '.' is used whole,
                        // and with no items subject gets an empty string.
                        Text(
                            text = state.title.uppercase(),
                            style = PriveraTheme.text.overline,
                            color = colors.subject(
                                state.items.firstOrNull()?.articleId?.substringBefore('.').orEmpty()
                            ).content,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = PriveraTheme.spacing.xs),
                        )
                    }
                },
                actions = {
                    val counter = state.counter
                    if (counter != null) {
                        // The counter appears only when the state supplies one.
                        Text(
                            text = counter,
                            style = PriveraTheme.text.mono.copy(fontWeight = FontWeight.SemiBold),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.m),
                        )
                    }
                },
                below = if (state.items.isNotEmpty()) {{ QuizProgress(state) }} else null,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner).imePadding()) {
            // The weight gives the body all the height left after QuizPanel is measured.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The body view is composed only once a document has been built.
                document?.let { html ->
                    ArticleBodyView(
                        html = html,
                        onLink = { link ->
                            when (link) {
                                is DocumentLink.Choose -> store.dispatch(
                                    Intent.Choose(link.option)
                                )
                                is DocumentLink.Article -> navController.navigate(
                                    ArticleRoute(link.id)
                                )
                                // The remaining link kinds do nothing on this screen.
                                is DocumentLink.StartQuiz,
                                is DocumentLink.Lab,
                                is DocumentLink.Report -> Unit
                            }
                        },
                        onLoadingChange = { bodyLoading = it },
                        onBack = { navController.popBackStack() },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Cover the body until its document is built and has finished loading.
                if (document == null || bodyLoading) {
                    // This is declared after the body, so it is drawn on top of it in the Box.
                    Box(
                        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                }
            }
            // Every panel button except onDone becomes an Intent. The panel gets the notification
            // permission handle and reports accept, decline or denial back as separate intents.
            QuizPanel(
                state = state,
                onSubmit = { store.dispatch(Intent.Submit(it)) },
                onReveal = { store.dispatch(Intent.Reveal) },
                onSkip = { store.dispatch(Intent.Skip) },
                onGrade = { store.dispatch(Intent.Grade(it)) },
                onNext = { store.dispatch(Intent.Next) },
                onRetry = { store.dispatch(Intent.RetryMistakes) },
                onDone = { navController.popBackStack() },
                permission = notifications,
                onAcceptReminders = { store.dispatch(Intent.AcceptReminders) },
                onDeclineReminders = { store.dispatch(Intent.DeclineReminders) },
                onRemindersDenied = { store.dispatch(Intent.RemindersDenied) },
            )
        }
    }
}

/**
 * One square per question, coloured by its result. Past [MAX_SEGMENTS] questions
 * the bar becomes continuous and shows only the answered ratio.
 */
@Composable
private fun QuizProgress(state: QuizContract.State) {
    val colors = PriveraTheme.colors
    val ink = MaterialTheme.colorScheme.onSurface
    val total = state.items.size
    // This counts the items that have an entry in the results map, which is keyed by item id,
    // whether the answer was right or wrong.
    val answered = state.results.size
    // This is the accessibility description for both bar forms, giving the answered count and the
    // total.
    val description = "Отвечено $answered из $total"

    // With 50 items the bar is continuous. With 40 or fewer, each item gets its own segment.
    if (total > MAX_SEGMENTS) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .semantics { contentDescription = description }
                .clip(RoundedCornerShape(3.dp))
                .background(colors.well)
        ) {
            Box(
                Modifier
                    .fillMaxWidth(fraction = answered / total.toFloat())
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(ink)
            )
        }
        // The return skips the segmented row below.
        return
    }

    // Once the quiz is finished, no segment is marked as the current one.
    val finished = state.phase == Phase.Finished
    Row(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment has weight 1f, so the segments share the width equally, with 3dp between
        // them.
        state.items.forEachIndexed { index, item ->
            val color = when {
                // Results are checked first, so the current question shows its result as soon as
                // it is graded.
                state.results[item.id] == true -> colors.success
                state.results[item.id] == false -> colors.attention
                // Only the current question without a result is drawn in ink. All other unanswered
                // questions use the well colour.
                index == state.index && !finished -> ink
                else -> colors.well
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(3.dp))
                    .background(color)
            )
        }
    }
}

/**
 * This is the highest question count that still gets one segment per question.
 */
private const val MAX_SEGMENTS = 40
