package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label of the "previous" text button on the care card. */
internal val PreviousButtonContent: @Composable RowScope.() -> Unit = {
    Txt("\u0642\u0628\u0644\u06cc")
}

/** Label of the "next" text button on the care card. */
internal val NextButtonContent: @Composable RowScope.() -> Unit = {
    Txt("\u0628\u0639\u062f\u06cc")
}

/** Check icon and label of the "taken" button on the care card. */
internal val TakenButtonContent: @Composable RowScope.() -> Unit = {
    AppIcon(Icons.Rounded.Check, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(tr("\u0645\u0635\u0631\u0641 \u06a9\u0631\u062f\u0645"), fontSize = 12.sp)
}
