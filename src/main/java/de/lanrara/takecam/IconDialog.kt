package de.lanrara.takecam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Dialog with a title, optional [content] and a row of [buttons] (EditActionButton). It closes
 * only through its buttons: the callers hide it from there.
 */
@Composable
fun IconDialog(
    title: String,
    content: (@Composable () -> Unit)? = null,
    buttons: @Composable RowScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, content = buttons) },
        title = { Text(title) },
        text = content,
    )
}
