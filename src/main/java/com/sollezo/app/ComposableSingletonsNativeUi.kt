/*
 * Keeps picker labels and icons as lambdas created once at object initialization. The RowScope
 * ones fit only slots expecting a RowScope content lambda, and the others take no receiver.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletonsNativeUi {

    /**
     * Passes null as the content description, unlike closeIcon, which passes its text through tr.
     */
    internal val selectedOptionIcon: @Composable () -> Unit = {
        AppIcon(imageVector = Icons.Rounded.Check, contentDescription = null)
    }

    /**
     * This is the only label here that reads a theme color. MaterialTheme.colorScheme is read when
     * the label composes, so it follows the current theme.
     */
    internal val dateSelectLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "انتخاب", color = MaterialTheme.colorScheme.primary)
    }

    internal val dateClearLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "پاک کردن")
    }

    internal val closeIcon: @Composable () -> Unit = {
        AppIcon(imageVector = Icons.Rounded.Close, contentDescription = tr("بستن"))
    }

    /**
     * Unlike dateSelectLabel, this sets no color.
     */
    internal val timeSelectLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "انتخاب")
    }

    internal val dateCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "انصراف")
    }

    internal val timeCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "انصراف")
    }
}
