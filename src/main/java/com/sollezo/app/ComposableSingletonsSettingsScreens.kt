/*
 * Holds one row-scoped label, built once with the object.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreens {
    /**
     * The color is read from MaterialTheme at composition time, so it follows the active theme's
     * primary color.
     */
    val phoneSettingsLabel: @Composable RowScope.() -> Unit = { Txt("تنظیمات گوشی", color = MaterialTheme.colorScheme.primary) }
}
