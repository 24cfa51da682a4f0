/*
 * Places a translucent black disc behind the icon so it stays readable over changing images; when
 * disabled, only the icon fades, to 40% alpha.
 */
package de.lanrara.takecam

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/** Weißes Symbol auf dunklem Kreis, für Knöpfe über Kamerabild oder Foto. */
@Composable
fun OverlayIconButton(
    icon: Int,
    description: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so its padding lies outside the dark circle.
    IconButton(
        onClick = onClick,
        modifier = modifier.background(Color.Black.copy(alpha = 0.35f), CircleShape),
        enabled = enabled,
    ) {
        // The explicit tint replaces the content color IconButton provides, so the disabled look
        // comes from this alpha.
        Icon(
            painterResource(icon),
            contentDescription = stringResource(description),
            tint = Color.White.copy(alpha = if (enabled) 1f else 0.4f),
        )
    }
}
