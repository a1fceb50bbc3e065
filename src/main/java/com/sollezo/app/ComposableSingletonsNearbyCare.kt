/*
 * Keeps three RowScope label lambdas, created once at object initialization and reused on every
 * read.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsNearbyCare {

    internal val locationSettingsLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "تنظیمات موقعیت گوشی")
    }

    internal val myLocationOnMapLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "موقعیت من روی نقشه")
    }

    /**
     * Literal attribution text for OpenStreetMap data under the ODbL licence, passed to Txt as is.
     */
    internal val mapAttributionLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "© OpenStreetMap contributors · ODbL")
    }
}
