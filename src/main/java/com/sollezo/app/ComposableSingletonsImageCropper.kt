/*
 * Holds composable lambdas for image-cropper controls. Each is built once inside an object, so
 * every use shares the same instance.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.runtime.Composable

internal object ComposableSingletonsImageCropper {
    val fullFrameButtonContent: @Composable RowScope.() -> Unit = {
        Txt("کادر کامل")
    }

    /**
     * The RowScope receiver places the icon and the Persian label as row children, and null is
     * passed as the icon's second argument.
     */
    val rotateButtonContent: @Composable RowScope.() -> Unit = {
        AppIcon(Icons.Rounded.RotateRight, null)
        Txt("چرخش")
    }

    val noCropButtonContent: @Composable RowScope.() -> Unit = {
        Txt("بدون برش")
    }

    /**
     * Unlike the others, this has no RowScope receiver, so it fits any plain composable slot; it
     * passes a Persian string as the icon's second argument.
     */
    val cancelCropIcon: @Composable () -> Unit = {
        AppIcon(Icons.Rounded.Close, "لغو برش")
    }
}
