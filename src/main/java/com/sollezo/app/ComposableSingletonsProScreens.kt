/*
 * Holds one row-scoped composable lambda, built once with the object, that shows a delete-outline
 * icon before a label.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProScreens {
    val cancelReminderButtonContent: @Composable RowScope.() -> Unit = { AppIcon(Icons.Rounded.DeleteOutline, null); Txt("لغو") }
}
