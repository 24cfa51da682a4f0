/*
 * Action button of the editor: an icon stacked over a label, with the colour chosen from its
 * enabled and selected state.
 */
package de.lanrara.takecam

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Aktionsknopf: Symbol über Beschriftung; [selected] hebt ihn hervor, gesperrt ist er blass. */
@Composable
fun EditActionButton(icon: Int, label: Int, enabled: Boolean, selected: Boolean, onClick: () -> Unit) {
    // Disabled wins over selected, so a selected but disabled button is still drawn faded at 38%
    // alpha.
    val color = when {
        !enabled -> LocalContentColor.current.copy(alpha = 0.38f)
        selected -> MaterialTheme.colorScheme.primary
        else -> LocalContentColor.current
    }
    // Clipped before clickable, so the press ripple keeps the rounded corners; when enabled is
    // false, taps are ignored.
    Column(
        Modifier.clip(RoundedCornerShape(12.dp))
            .clickable(enabled, role = Role.Button, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(icon), contentDescription = null, tint = color)
        Text(stringResource(label), color = color, style = MaterialTheme.typography.labelMedium)
    }
}
