/*
 * Holds composable text and progress-bar lambdas as fields of one object, so each is built once
 * and the same instance can be passed to composable slots on every recomposition. Text is resolved
 * from string resources when the lambda runs.
 */
package de.lanrara.takecam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

object CameraScreenSingletons {
    internal val permissionRequestText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.permission_request))
    }

    internal val permissionOpenSettingsText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.permission_open_settings))
    }

    /**
     * Color.White is set explicitly, unlike the other texts, which take their surrounding content
     * color.
     */
    internal val insertDoneText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.insert_done), color = Color.White)
    }

    /**
     * Without a RowScope receiver, this fits a plain composable slot rather than a row-scoped one.
     */
    internal val deleteLastTitleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.delete_last_title))
    }

    internal val deleteText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }

    internal val cancelText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * No progress value is passed, so the bar is indeterminate, and it stretches across its
     * parent's full width.
     */
    internal val linearProgress: @Composable () -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
