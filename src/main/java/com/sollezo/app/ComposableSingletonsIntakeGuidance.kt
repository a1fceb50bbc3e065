/*
 * Holds one shared RowScope composable lambda that renders a single fixed Persian label.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIntakeGuidance {
    val addToInstructionsButtonContent: @Composable RowScope.() -> Unit = {
        Txt("افزودن نکته به دستور مصرف")
    }
}
