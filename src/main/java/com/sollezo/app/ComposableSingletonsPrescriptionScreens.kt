/*
 * Keeps ready-made composable content as fields of one object, so each lambda is built once and
 * shared by every caller.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPrescriptionScreens {
    /**
     * Shows a delete-outline icon followed by its label, both placed inside the caller's row.
     */
    val deleteAttachmentButtonContent: @Composable RowScope.() -> Unit = { AppIcon(Icons.Rounded.DeleteOutline, null); Txt("حذف پیوست") }
    val cancelImportButtonContent: @Composable RowScope.() -> Unit = { Txt("لغو واردکردن نسخه") }
}
