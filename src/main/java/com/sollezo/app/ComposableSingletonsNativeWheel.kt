/*
 * Holds an empty composable lambda, a reusable slot value that emits nothing.
 */
package com.sollezo.app

import androidx.compose.runtime.Composable

object ComposableSingletonsNativeWheel {

    internal val emptyContent: @Composable () -> Unit = {
    }
}
