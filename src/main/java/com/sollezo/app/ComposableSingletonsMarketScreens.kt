/*
 * Composable lambdas for market-screen controls and an about header, each built once in an object
 * and re-exposed below as top-level internal values that point at the same instances.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMarketScreens {
    val previousPageLabel: @Composable RowScope.() -> Unit = {
        Txt("صفحه قبل")
    }

    val nextPageLabel: @Composable RowScope.() -> Unit = {
        Txt("صفحه بعد")
    }

    /**
     * Unlike the other labels, this one sets the text color, using the error color from the
     * current MaterialTheme scheme.
     */
    val cancelOrderLabel: @Composable RowScope.() -> Unit = {
        Txt(
            "لغو سفارش",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The logo fills the width at a fixed 190 dp height above the text lines.
     */
    val aboutHeader: @Composable ColumnScope.() -> Unit = {
        BrandLogo(
            Modifier.fillMaxWidth().height(190.dp)
        )
        Muted(
            "${tr("نسخه")} 0.17.0 · ${tr("رابط بومی اندروید")}"
        )
        Txt("مدیریت دارو، نسخه و مراقبت روزانهٔ خانواده")
        Muted(
            "اطلاعات درمانی جایگزین نسخه و نظر پزشک یا داروساز نیست."
        )
    }
}

internal val marketScreenLabelPrevious: @Composable RowScope.() -> Unit = ComposableSingletonsMarketScreens.previousPageLabel

internal val marketScreenLabelNext: @Composable RowScope.() -> Unit = ComposableSingletonsMarketScreens.nextPageLabel

internal val marketScreenLabelCancel: @Composable RowScope.() -> Unit = ComposableSingletonsMarketScreens.cancelOrderLabel

internal val marketScreenAboutHeader: @Composable ColumnScope.() -> Unit = ComposableSingletonsMarketScreens.aboutHeader
