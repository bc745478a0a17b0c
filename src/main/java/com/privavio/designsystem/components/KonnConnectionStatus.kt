/*
 * Renders one connection state in a KonnCard. It asks the state for its presentation and draws the
 * label, an optional server line, a progress bar and a full-width button from it. The button
 * passes the presentation's primaryAction to onAction, so the caller decides what that action
 * does. The KonnSemanticStatus.color() mapping defined here is also used by KonnToast.
 */
package com.privavio.designsystem.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.privavio.designsystem.theme.KonnColors
import com.privavio.domain.KonnConnectionAction
import com.privavio.domain.KonnConnectionState
import com.privavio.domain.KonnSemanticStatus
import com.privavio.domain.presentation

/**
 * Shows the state's label in its semantic color, the server name when known, a progress mark
 * while the state is busy, and the state's one action.
 */
@Composable
fun KonnConnectionStatus(
    status: KonnConnectionState,
    serverName: String?,
    onAction: (KonnConnectionAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // presentation() runs on every recomposition, and everything below reads from its result.
    val presentation = status.presentation()
    KonnCard(modifier = modifier) {
        Text(
            text = presentation.label,
            color = presentation.semanticStatus.color(),
            style = MaterialTheme.typography.headlineSmall,
        )
        // A null serverName leaves this line out entirely instead of showing an empty one.
        serverName?.let {
            Text(text = it, color = KonnColors.textMuted, style = MaterialTheme.typography.bodyMedium)
        }
        if (presentation.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = KonnColors.primary)
        }
        KonnButton(
            text = presentation.actionLabel,
            onClick = { onAction(presentation.primaryAction) },
            modifier = Modifier.fillMaxWidth(),
            style = when (presentation.primaryAction) {
                // Starting actions get the Primary style and stopping actions get Secondary. There
                // is no else branch, so a new action won't compile until it is given a style here.
                KonnConnectionAction.Connect, KonnConnectionAction.Retry -> KonnButtonStyle.Primary
                KonnConnectionAction.Cancel, KonnConnectionAction.Disconnect -> KonnButtonStyle.Secondary
            },
        )
    }
}

/**
 * Every status must be mapped, because this when has no else. Neutral uses the same textMuted
 * color as secondary text.
 */
internal fun KonnSemanticStatus.color(): Color = when (this) {
    KonnSemanticStatus.Neutral -> KonnColors.textMuted
    KonnSemanticStatus.Info -> KonnColors.primary2
    KonnSemanticStatus.Success -> KonnColors.green
    KonnSemanticStatus.Warning -> KonnColors.warning
    KonnSemanticStatus.Error -> KonnColors.danger
}
