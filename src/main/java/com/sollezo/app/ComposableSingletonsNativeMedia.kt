/*
 * Keeps one close-label lambda, created once when the object initializes, then reused on each
 * read.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsNativeMedia {

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Txt(text = "بستن")
    }
}
