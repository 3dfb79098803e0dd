/*
 * Renders the support purchase screen from a SupportStore's state and sends user actions back to
 * it as intents. The screen collects the store state, dispatches Load when it enters composition,
 * and shows a banner and an optional failure note. Below them it shows a loading placeholder, an
 * empty message, or the product list with email field and buy button. The chosen product lives
 * only in local saveable state, while email edits and the purchase go to the store; Buy carries
 * the selected id and the resolved dark-theme flag. While the email field has focus, the payment
 * block is kept in view as the keyboard height changes.
 */
package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.support.SupportProduct
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.designsystem.components.NavAction
import com.mitafen.privera.designsystem.components.PriveraTopBar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.checkIcon
import com.mitafen.privera.icons.priveraMark
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.mitafen.privera.icons.errorIcon
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import com.mitafen.privera.core.support.SupportLevels
import com.mitafen.privera.icons.favoriteFilledIcon
import com.mitafen.privera.icons.lockIcon
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.mitafen.privera.designsystem.PriveraSpacing

/** Short statements listed with check marks in the hero banner. */
private val FACTS = listOf(
    "Всё учебное бесплатно на всех платформах",
    "Покупка ничего не добавляет и не открывает",
    "Ученику платить не нужно",
)

/**
 * Minimum height in dp of a product row, reused as the fixed height of each skeleton block, so the
 * loading layout takes roughly the space the rows will.
 */
private const val LEVEL_HEIGHT = 76

@Composable
fun SupportScreen(
    store: SupportStore,
    navController: NavController,
) {
    // Collection pauses when the lifecycle drops below started, and each new state value
    // recomposes the screen.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing

    // Follow the system theme unless the user has set an explicit choice.
    val settings: AppSettings = koinInject()
    val explicitDark by settings.darkThemeFlow.collectAsStateWithLifecycle()
    // The resolved flag is used only as the Buy argument on the purchase path; it does not theme
    // this screen.
    val dark = explicitDark ?: isSystemInDarkTheme()

    // Without a chosen id, default to the second product, else the first.
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }
    val products = state.products
    // Fallback runs on every recomposition, so nothing has to be written back: with products [a,
    // b, c] and chosen null the result is b; chosen "c" gives c; a chosen id missing after a
    // reload falls back to b; one product gives that product; an empty list gives null.
    val selected: SupportProduct? =
        products.firstOrNull { it.id == chosen }
            ?: products.getOrNull(1) ?: products.firstOrNull()

    // Keyed on Unit, so Load is not resent on recomposition; it is sent again only when the screen
    // re-enters composition, for example after navigating back or recreation.
    LaunchedEffect(Unit) { store.dispatch(SupportContract.Intent.Load) }

    // The content column applies the scaffold padding, then marks it consumed, so imePadding adds
    // only the keyboard height that exceeds the bars already padded for instead of counting them
    // twice.
    Scaffold(
        topBar = {
            PriveraTopBar(
                title = "Поддержка",
                nav = NavAction(Icons.AutoMirrored.Default.ArrowBack, "Назад") { navController.popBackStack() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the scrolling part all height left over, which keeps PaymentNote
            // fixed below it and above the keyboard instead of scrolling away.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter, vertical = spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
                horizontalAlignment = Alignment.Start,
            ) {
                Hero(state.thanked)
                // The failure note is shown on top of whatever branch follows, not instead of it.
                if (state.failed) {
                    FailedNote()
                }
                when {
                    // Order matters: loading is tested first, so an empty list only shows the
                    // empty message once loading has finished.
                    state.loading -> Skeleton()
                    
                    state.products.isEmpty() -> EmptyNote(
                        "Сейчас покупка недоступна",
                        "Попробуйте позже.",
                    )
                    
                    else -> Levels(
                        state.products,
                        selected,
                        state,
                        { product ->
                            chosen = product.id
                        },
                        { store.dispatch(SupportContract.Intent.SetEmail(it)) },
                        {
                            // With a null selection nothing is dispatched; this branch is reached
                            // only with a non-empty list, where the fallback always yields a
                            // product.
                            selected?.let { store.dispatch(SupportContract.Intent.Buy(it.id, dark)) }
                        },
                    )
                }
            }
            // Receives needsEmail, so the note text follows whether an email is required.
            PaymentNote(state.needsEmail)
        }
    }
}

/** Banner at the top of the support screen; its texts switch once the user has supported the app. */
@Composable
private fun Hero(thanked: Boolean) {
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors
    val primary = MaterialTheme.colorScheme.primary
    // The background and the clip use the same rounded shape; the clip trims the mark that is
    // offset past the bottom-right corner.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.math.container, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp)),
    ) {
        // Faint app mark peeking out of the bottom-right corner
        Icon(
            imageVector = priveraMark,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(26.dp, 30.dp)
                .size(120.dp),
            tint = primary.copy(alpha = 0.08f),
        )
        Column(
            modifier = Modifier.padding(spacing.l),
            verticalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SupportPlate(thanked, 44.dp, 13.dp)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Both label and title switch on thanked, so the banner changes as soon as the
                    // store reports the purchase.
                    SectionLabel(
                        if (thanked) "\u0412\u044b \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043b\u0438 \u0421\u043a\u0440\u0438\u0436\u0430\u043b\u044c"
                        else "\u0421\u043a\u0440\u0438\u0436\u0430\u043b\u044c \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u0430",
                        color = primary,
                    )
                    // Starts from the shared support title style and overrides only size and line
                    // height.
                    Text(
                        text = if (thanked) "\u0421\u043f\u0430\u0441\u0438\u0431\u043e! \u0412\u044b \u043e\u0447\u0435\u043d\u044c \u043f\u043e\u043c\u043e\u0433\u0430\u0435\u0442\u0435"
                        else "\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u043d\u043e\u0441\u0442\u044c \u2014 \u043f\u043e \u0436\u0435\u043b\u0430\u043d\u0438\u044e",
                        style = supportTitleStyle().copy(fontSize = 19.sp, lineHeight = 23.sp),
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One row per FACTS entry, each prefixed by a decorative check icon with no
                // content description.
                FACTS.forEach { fact ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = checkIcon,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = primary,
                        )
                        Text(
                            text = fact,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun FailedNote() {
    val colors = PriveraTheme.colors
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.attentionContainer, RoundedCornerShape(14.dp))
                .padding(horizontal = PriveraTheme.spacing.m, vertical = 10.dp)
                .semantics {
                    // A polite live region lets accessibility services announce the note when it
                    // appears without interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Decorative only; the text next to it carries the message.
        Icon(
            imageVector = errorIcon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.attention,
        )
        Text(
            text = "Не получилось оплатить. Можно попробовать ещё раз.",
            color = colors.attention,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun Skeleton() {
    val colors = PriveraTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Always three placeholders, whatever number of products later arrives.
        repeat(3) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(LEVEL_HEIGHT.dp)
                        .background(colors.well, MaterialTheme.shapes.large),
            )
        }
        Text("Загружаем…", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Builds the product radio group and the payment block below it, turning state flags into the
 * email field, waiting indicator, buy button and offer note. Selection, email edits and the buy
 * tap are passed up as callbacks, so this composable holds no purchase state of its own; its only
 * local state is the email focus flag.
 */
@Suppress("LongMethod")
@Composable
private fun Levels(
    products: List<SupportProduct>,
    selected: SupportProduct?,
    state: SupportContract.State,
    onSelect: (SupportProduct) -> Unit,
    onEmail: (String) -> Unit,
    onBuy: () -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
        SectionLabel(
            text = "Сколько",
            modifier = Modifier.padding(start = spacing.xs, top = spacing.xs),
        )

        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            products.forEach { product ->
                val onClick = remember(onSelect, product) { { onSelect(product) } }
                Level(
                    product = product,
                    selected = product == selected,
                    onClick = onClick,
                )
            }
        }

        // Attached to the payment column below; requests scroll the nearest scrollable parent so
        // that column becomes visible.
        val payment = remember { BringIntoViewRequester() }
        // Updated from the email field's focus callback and keys the effect that follows.
        var typing by remember { mutableStateOf(false) }
        val density = LocalDensity.current
        val ime = WindowInsets.ime

        // Пока поле ввода в фокусе, держим блок оплаты в видимой части,
        // пока клавиатура выезжает.
        LaunchedEffect(typing) {
            // When focus is lost the key changes, the running collection is cancelled and
            // scrolling requests stop.
            if (typing) {
                // snapshotFlow emits the current keyboard inset and then each distinct change, so
                // the block is pulled into view at focus and repeatedly while the keyboard slides
                // in.
                snapshotFlow { ime.getBottom(density) }.collect { payment.bringIntoView() }
            }
        }

        Column(
            modifier = Modifier.bringIntoViewRequester(payment),
            verticalArrangement = Arrangement.spacedBy(spacing.s),
        ) {
            // Field appears only when the store requires an email; its focus changes drive typing.
            if (state.needsEmail) {
                EmailField(
                    state = state,
                    onEmail = onEmail,
                    onFocus = { typing = it },
                )
            }
            if (state.waiting) Waiting()

            // Example: buying false, needsEmail true, emailValid false gives disabled; needsEmail
            // false enables regardless of emailValid; buying true always disables, blocking
            // repeated taps during a purchase.
            val enabled = !state.buying && (!state.needsEmail || state.emailValid)
            Button(
                onClick = onBuy,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(56.dp),
                enabled = enabled,
            ) {
                // The spinner replaces the label while buying; the button is disabled then as
                // well.
                if (state.buying) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(22.dp),
                        strokeWidth = 2.5.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    LevelsButtonContent(state, spacing)
                }
            }
            // Shown under the button only in the email-required case, like the field above.
            if (state.needsEmail) OfferNote()
        }
    }
}

@Composable
private fun Level(product: SupportProduct, selected: Boolean, onClick: () -> Unit) {
    val colors = PriveraTheme.colors
    val cs = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.large
    // The whole row is one selectable with radio role inside the parent's selectableGroup, so a
    // tap anywhere selects it; the selected fill uses 0.14 alpha in dark theme and 0.10 in light.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = LEVEL_HEIGHT.dp).clip(shape)
            .background(if (selected) cs.primary.copy(alpha = if (colors.isDark) 0.14f else 0.10f) else colors.card)
            .border(1.5.dp, if (selected) cs.primary else colors.hairline, shape)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = PriveraTheme.spacing.s),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the row alone handles clicks and accessibility sees a single radio
        // item.
        RadioButton(selected, onClick = null)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Title and heart count come from SupportLevels by product id, not from fields of the
            // product.
            Text(SupportLevels.title(product.id), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // One heart per support tier step
                repeat(SupportLevels.hearts(product.id)) {
                    Icon(
                        imageVector = favoriteFilledIcon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.supportLevelHeart,
                    )
                }
            }
        }
        // The price string is displayed as the product supplies it, without formatting here.
        Text(product.price, color = cs.onSurfaceVariant, style = PriveraTheme.text.mono)
    }
}

@Composable
private fun PaymentNote(yooKassa: Boolean) {
    val s = PriveraTheme.spacing
    val c = PriveraTheme.colors
    // spacedBy with CenterHorizontally both spaces the icon and text and centers the pair across
    // the width.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = s.gutter, vertical = s.l),
        horizontalArrangement = Arrangement.spacedBy(s.s, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            lockIcon,
            contentDescription = null,
            tint = c.muted,
            modifier = Modifier.size(15.dp),
        )
        Text(
            SupportLevels.paymentNote(yooKassa),
            color = c.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Content of the support button: the label depends on whether a payment is pending or already made.
@Composable
private fun RowScope.LevelsButtonContent(state: SupportContract.State, spacing: PriveraSpacing) {
    // Declared on RowScope because it runs inside the Button content row, placing icon and label
    // side by side.
    Icon(favoriteFilledIcon, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(
        text = when {
            // waiting is tested before thanked, so with both set the retry label wins over the
            // repeat-support label.
            state.waiting -> "Оплатить заново"
            state.thanked -> "Поддержать ещё раз"
            else -> "Поддержать"
        },
        modifier = Modifier.padding(start = spacing.s),
    )
}

private fun onEmailFocusChanged(
    onFocus: (Boolean) -> Unit,
    focusState: FocusState,
) {
    // Forwards only whether the field holds focus, dropping the rest of FocusState.
    onFocus(focusState.isFocused)
}

@Composable
private fun EmailSupportingText(showError: Boolean) {
    // showError picks the error hint; otherwise the text tells where the receipt will be sent.
    Text(if (showError) "Похоже, в адресе ошибка" else "Чек придёт на эту почту")
}

private fun SemanticsPropertyReceiver.waitingSemantics() {
    // Polite live region, so a change in the marked content is announced without interrupting
    // current speech.
    liveRegion = LiveRegionMode.Polite
}
