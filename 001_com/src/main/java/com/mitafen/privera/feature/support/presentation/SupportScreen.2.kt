package com.mitafen.privera.feature.support.presentation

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.checkIcon
import com.mitafen.privera.icons.priveraMark

/** Short statements listed with check marks in the hero banner. */
private val FACTS = listOf(
    "Brightfield Studio растёт за счёт поддержки сообщества",
    "выходят новые идеи, улучшения и фичи",
    "больше средств на серверы, модерацию и безопасность",
)

/** Banner at the top of the support screen; its texts switch once the user has supported the app. */
@Composable
private fun Hero(thanked: Boolean) {
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors
    val primary = MaterialTheme.colorScheme.primary
    // clip is applied after the shaped background so the offset mark below is cut off at the
    // rounded corners instead of spilling outside the banner.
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
        // Declared after the mark, so it draws on top of it within the Box.
        Column(
            modifier = Modifier.padding(spacing.l),
            verticalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Receives the same thanked flag as the texts beside it, so the plate and the
                // wording always switch together.
                SupportPlate(thanked, 44.dp, 13.dp)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Both the label and the title pick between two fixed strings on thanked;
                    // there is no third state.
                    SectionLabel(
                        if (thanked) "\u0412\u044b \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043b\u0438 \u0421\u043a\u0440\u0438\u0436\u0430\u043b\u044c"
                        else "\u0421\u043a\u0440\u0438\u0436\u0430\u043b\u044c \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u0430",
                        color = primary,
                    )
                    // Reuses the shared support title style, overriding only the size, with 19.sp
                    // type on a 23.sp line.
                    Text(
                        text = if (thanked) "\u0421\u043f\u0430\u0441\u0438\u0431\u043e! \u0412\u044b \u043e\u0447\u0435\u043d\u044c \u043f\u043e\u043c\u043e\u0433\u0430\u0435\u0442\u0435"
                        else "\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u043d\u043e\u0441\u0442\u044c \u2014 \u043f\u043e \u0436\u0435\u043b\u0430\u043d\u0438\u044e",
                        style = supportTitleStyle().copy(fontSize = 19.sp, lineHeight = 23.sp),
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One row per FACTS entry, in list order; an empty list leaves this column with no
                // children and no gaps.
                FACTS.forEach { fact ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The check mark is decorative, so it has no content description and
                        // screen readers announce only the fact text.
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
