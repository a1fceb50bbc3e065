/*
 * Keeps one close-icon lambda, built once at object initialization, so every read returns the same
 * instance.
 */
package com.sollezo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable

object ComposableSingletonsNativeSidebar {

    internal val closeIcon: @Composable () -> Unit = {
        AppIcon(imageVector = Icons.Rounded.Close, contentDescription = tr("بستن"))
    }
}
